package com.example.tablettepanneauled.data

/**
 * Une question : text et answers sont les clés de leurs textes traduits.
 */
data class Question(val id: Int, val text: String, val answers: List<String>)
