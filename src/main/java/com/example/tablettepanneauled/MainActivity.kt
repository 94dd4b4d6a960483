/*
 * Logs each creation, including recreation, then inflates activity_main; super.onCreate must come
 * first, as AppCompatActivity requires before any content view is set.
 */
package com.example.tablettepanneauled

import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

/**
 * Point d'entrée de l'application : son layout porte le NavHostFragment du graphe de navigation,
 * qui ouvre QuizFragment.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("MainActivity", "=== onCreate appelé ===")
        setContentView(R.layout.activity_main)
    }
}
