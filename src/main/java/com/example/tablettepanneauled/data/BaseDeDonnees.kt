/*
 * Opens a new JDBC connection for each call and closes it when the call ends, so no connection is
 * shared between calls. Lookups go through lireValeur, which turns a missing row, an SQL NULL or
 * any exception into a failure value chosen by the caller. The two send methods let exceptions
 * reach their caller instead. The questionnaire send groups its inserts in one transaction that is
 * committed only after the whole batch succeeds.
 */
package com.example.tablettepanneauled.data

import android.content.Context
import android.util.Log

import com.example.tablettepanneauled.MainActivity

import java.sql.Connection
import java.sql.DriverManager
import java.sql.Timestamp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Les lectures et les envois du questionnaire, en JDBC sur la base MariaDB (src/main/sql/schema.sql).
 * Tous les appels passent sur Dispatchers.IO.
 */
class BaseDeDonnees {

    companion object {
        // Paramètres de connexion : la base MariaDB de cette machine, créée comme le dit le README.
        const val ADRESSE = "localhost:3306"
        const val BASE = "tablette_led"
        const val UTILISATEUR = "tablette"
        const val MOT_DE_PASSE = "tablette"

        /**
         * Loading the driver class by name registers it with DriverManager before the URL is
         * resolved; this throws ClassNotFoundException if the driver is not on the classpath.
         */
        fun connexion(): Connection {
            Class.forName("org.mariadb.jdbc.Driver")
            return DriverManager.getConnection("jdbc:mariadb://$ADRESSE/$BASE", UTILISATEUR, MOT_DE_PASSE)
        }
    }

    /**
     * La première colonne de la première ligne, ou valeurEchec si rien n'est trouvé ou si la base
     * ne répond pas : QuizFragment compte "" et "0" comme des échecs.
     */
    private suspend fun lireValeur(sql: String, valeurEchec: String, vararg parametres: Any): String = withContext(Dispatchers.IO) {
        try {
            // Parameters are bound by position, starting at 1, in the order given, so each caller
            // must pass them in the order of the placeholders in its SQL.
            connexion().use { connexion ->
                connexion.prepareStatement(sql).use { requete ->
                    parametres.forEachIndexed { index, valeur -> requete.setObject(index + 1, valeur) }
                    // Only the first row is read, and a NULL in its first column also yields
                    // valeurEchec.
                    requete.executeQuery().use { resultat ->
                        if (resultat.next()) resultat.getString(1) ?: valeurEchec else valeurEchec
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("BaseDeDonnees", "Erreur de lecture : ${e.message}", e)
            valeurEchec
        }
    }

    /**
     * The SQL puts the key before the language, so texte is passed first even though langue is
     * this method's first parameter.
     */
    suspend fun getRecupererLangueQuestion(langue: String, texte: String): String =
        lireValeur("SELECT texte FROM question_langue WHERE cle = ? AND langue = ?", "", texte, langue)

    suspend fun getRecupererLangueReponse(langue: String, texte: String): String =
        lireValeur("SELECT texte FROM reponse_langue WHERE cle = ? AND langue = ?", "", texte, langue)

    /**
     * Returns the answer id as text, for example "17", only when the key belongs to the given
     * question; any miss gives "0".
     */
    suspend fun getRecupererID(reponse: String, questionId: Int): String =
        lireValeur("SELECT id FROM reponse WHERE cle = ? AND question_id = ?", "0", reponse, questionId)

    /**
     * Enregistre l'envoi de cette tablette. Lève une exception si l'écriture échoue.
     */
    suspend fun setEnvoyerDonneesTablette(numeroSerie: String) = withContext(Dispatchers.IO) {
        Log.d("BaseDeDonnees", "Envoi des données de la tablette $numeroSerie")
        connexion().use { connexion ->
            connexion.prepareStatement("INSERT INTO tablette (numero_serie, date_envoi) VALUES (?, ?)").use { requete ->
                requete.setString(1, numeroSerie)
                // The timestamp comes from the device clock at the moment of sending.
                requete.setTimestamp(2, Timestamp(System.currentTimeMillis()))
                requete.executeUpdate()
            }
        }
    }

    /**
     * Enregistre chaque ResponseID, dans l'ordre, en une seule transaction : tout ou rien. Lève une
     * exception si l'écriture échoue.
     */
    suspend fun setEnvoyerDonneesQuestionnaireAuto(reponses: List<Int>, numeroSerie: String, context: Context, activity: MainActivity?) = withContext(Dispatchers.IO) {
        Log.d("BaseDeDonnees", "Envoi du questionnaire $reponses de la tablette $numeroSerie")
        val dateEnvoi = Timestamp(System.currentTimeMillis())
        // Auto-commit is switched off on this connection so every row stays in one transaction; if
        // executeBatch throws, the commit at the end is never reached.
        connexion().use { connexion ->
            connexion.autoCommit = false
            connexion.prepareStatement("INSERT INTO reponse_envoyee (numero_serie, reponse_id, ordre, date_envoi) VALUES (?, ?, ?, ?)").use { requete ->
                reponses.forEachIndexed { index, reponseId ->
                    requete.setString(1, numeroSerie)
                    requete.setInt(2, reponseId)
                    // Each row records the answer's position counted from 1. For reponses [12, 17]
                    // the rows are (12, 1) and (17, 2), and both share the same dateEnvoi.
                    requete.setInt(3, index + 1)
                    requete.setTimestamp(4, dateEnvoi)
                    requete.addBatch()
                }
                requete.executeBatch()
            }
            connexion.commit()
        }
    }
}
