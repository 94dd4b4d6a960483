/*
 * Builds the navigation request that takes the quiz back to the home screen, pairing one action id
 * with five values stored under fixed keys.
 */
package com.example.tablettepanneauled

import android.os.Bundle

import androidx.navigation.NavDirections

/**
 * Écrit à la main comme Safe Args le générerait : porte les cinq arguments de homeFragment.
 */
object QuizFragmentDirections {

    fun actionQuizFragmentToHomeFragment(argument1: Int, argument2: Int, argument3: Long, argument4: Boolean, argument5: Int): NavDirections =
        object : NavDirections {
            override fun getActionId() = R.id.action_quizFragment_to_homeFragment

            // A new Bundle is built on each call from the captured values; argument3 is stored
            // with putLong, so the receiver must read it as a Long.
            override fun getArguments() = Bundle().apply {
                putInt("argument1", argument1)
                putInt("argument2", argument2)
                putLong("argument3", argument3)
                putBoolean("argument4", argument4)
                putInt("argument5", argument5)
            }
        }
}
