/*
 * Helpers that set up test rows and read them back. Each call opens its own connection, and with
 * JDBC's default auto-commit its statements are committed before it returns, so the app's own
 * connections see them.
 */
package com.example.tablettepanneauled

import com.example.tablettepanneauled.data.BaseDeDonnees

import java.sql.Statement

/**
 * Les lignes propres à chaque test, dans la base MariaDB de la machine (voir le README).
 */
object BaseDeTest {

    /** Exécute une requête ; rend la clé générée par un INSERT, sinon 0. */
    fun executer(sql: String, vararg valeurs: Any): Int = BaseDeDonnees.connexion().use { connexion ->
        connexion.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS).use { requete ->
            valeurs.forEachIndexed { index, valeur -> requete.setObject(index + 1, valeur) }
            requete.executeUpdate()
            // Statements that create no key, such as DELETE or RENAME, give 0.
            requete.generatedKeys.use { if (it.next()) it.getInt(1) else 0 }
        }
    }

    /** La première colonne de chaque ligne, en texte. */
    fun lire(sql: String): List<String> = BaseDeDonnees.connexion().use { connexion ->
        connexion.createStatement().use { requete ->
            requete.executeQuery(sql).use { resultat -> generateSequence { if (resultat.next()) resultat.getString(1) else null }.toList() }
        }
    }

    fun vider() {
        // DELETE removes rows but keeps the key counters, so ids change between runs; tests
        // therefore rely on the ids that question returns.
        listOf("reponse_envoyee", "tablette", "reponse", "question", "question_langue", "reponse_langue").forEach { executer("DELETE FROM $it") }
    }

    /** Ajoute une question et ses réponses, dans l'ordre ; rend l'id de la question puis ceux des réponses. */
    fun question(questionnaireId: Int, ordre: Int, cle: String, vararg reponses: String): List<Int> {
        // For question(1, 1, "q_forme", "r_bien", "r_moyen") the result is [question id, r_bien
        // id, r_moyen id], and the two answers get ordre 1 and 2.
        val questionId = executer("INSERT INTO question (questionnaire_id, ordre, cle) VALUES (?, ?, ?)", questionnaireId, ordre, cle)
        return listOf(questionId) + reponses.mapIndexed { index, reponse ->
            executer("INSERT INTO reponse (question_id, ordre, cle) VALUES (?, ?, ?)", questionId, index + 1, reponse)
        }
    }

    /**
     * The table name is written into the SQL text because a placeholder can only stand for a
     * value, not for a table.
     */
    fun traduire(table: String, langue: String, vararg textes: Pair<String, String>) {
        textes.forEach { (cle, texte) -> executer("INSERT INTO $table (cle, langue, texte) VALUES (?, ?, ?)", cle, langue, texte) }
    }
}
