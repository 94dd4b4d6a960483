/*
 * Reads the stored tablet serial number; when nothing was saved the caller gets an empty string,
 * never null.
 */
package com.example.tablettepanneauled

import android.content.Context

object SharedPreferencesUtil {

    /**
     * Le numéro de série de la tablette, dans le fichier de préférences que lit aussi QuizFragment.
     */
    fun getNumeroSerie(context: Context): String {
        val sharedPreferences = context.getSharedPreferences("com.bfpresearch.tabletteled.preferences", Context.MODE_PRIVATE)
        return sharedPreferences.getString("numero_serie", "") ?: ""
    }
}
