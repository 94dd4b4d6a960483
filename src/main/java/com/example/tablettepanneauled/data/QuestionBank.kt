/*
 * Loads every question of one questionnaire, together with its answer keys, in a single query. It
 * then folds the flat rows into Question objects stored in questions, which stays empty until
 * retrieveQuestions has finished.
 */
package com.example.tablettepanneauled.data

import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Les questions d'un questionnaire avec leurs réponses, dans l'ordre, lues dans la base.
 */
class QuestionBank(private val questionnaireId: Int) {

    var questions: List<Question> = listOf()
        private set

    suspend fun retrieveQuestions() = withContext(Dispatchers.IO) {
        Log.d("QuestionBank", "Récupération des questions du questionnaire $questionnaireId")
        val lignes = mutableListOf<Triple<Int, String, String?>>()
        BaseDeDonnees.connexion().use { connexion ->
            connexion.prepareStatement(
                "SELECT q.id, q.cle, r.cle FROM question q LEFT JOIN reponse r ON r.question_id = q.id " +
                    "WHERE q.questionnaire_id = ? ORDER BY q.ordre, q.id, r.ordre, r.id"
            ).use { requete ->
                requete.setInt(1, questionnaireId)
                requete.executeQuery().use { resultat ->
                    while (resultat.next()) {
                        lignes.add(Triple(resultat.getInt(1), resultat.getString(2), resultat.getString(3)))
                    }
                }
            }
        }
        // groupBy keeps the order in which keys first appear, so the ORDER BY decides both
        // question order and answer order. Through the LEFT JOIN, a question without answers
        // arrives as one row with a null key, and filterNotNull turns that into an empty list. For
        // example, three rows for q_forme become one Question holding three keys.
        questions = lignes.groupBy({ it.first to it.second }, { it.third })
            .map { (question, reponses) -> Question(question.first, question.second, reponses.filterNotNull()) }
        Log.d("QuestionBank", "${questions.size} questions récupérées")
    }
}
