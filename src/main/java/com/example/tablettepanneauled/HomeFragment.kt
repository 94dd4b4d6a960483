package com.example.tablettepanneauled

import androidx.fragment.app.Fragment

/**
 * Écran d'accueil vers lequel QuizFragment revient. Le reste du programme n'est pas dans ce dépôt.
 */
class HomeFragment : Fragment(R.layout.fragment_home)
