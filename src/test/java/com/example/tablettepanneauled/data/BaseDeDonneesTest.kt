/*
 * Calls BaseDeDonnees directly inside runBlocking, against rows seeded with BaseDeTest. It checks
 * the failure values of the lookups and that a rejected send leaves no answer row behind.
 */
package com.example.tablettepanneauled.data

import com.example.tablettepanneauled.BaseDeTest

import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BaseDeDonneesTest {

    private val baseDeDonnees = BaseDeDonnees()

    @Test
    fun lesRecherchesSansResultatRendentUneValeurDEchec() = runBlocking {
        BaseDeTest.vider()
        // Destructuring takes the question id and the id of its only answer; the next line keeps
        // only the question id.
        val (question1, oui) = BaseDeTest.question(1, 1, "q_revenir", "r_oui")
        val (question2) = BaseDeTest.question(1, 2, "q_forme", "r_bien")
        BaseDeTest.traduire("question_langue", "français", "q_revenir" to "Reviendrez-vous ?")
        BaseDeTest.traduire("reponse_langue", "français", "r_oui" to "Oui")

        assertEquals("Reviendrez-vous ?", baseDeDonnees.getRecupererLangueQuestion("français", "q_revenir"))
        // An unknown language and a key without a French text both give "", the same value a
        // database error would give.
        assertEquals("", baseDeDonnees.getRecupererLangueQuestion("polonais", "q_revenir"))
        assertEquals("", baseDeDonnees.getRecupererLangueReponse("français", "r_bien"))
        assertEquals("$oui", baseDeDonnees.getRecupererID("r_oui", question1))
        // Une réponse n'a d'ID que dans sa propre question.
        assertEquals("0", baseDeDonnees.getRecupererID("r_oui", question2))
        assertEquals("0", baseDeDonnees.getRecupererID("r_inconnue", question1))
    }

    @Test
    fun unQuestionnaireRefuseNEnregistreAucuneReponse() = runBlocking {
        BaseDeTest.vider()
        val (_, oui) = BaseDeTest.question(1, 1, "q_revenir", "r_oui")
        // oui + 1000 is an id the test never inserted, and the test expects the base to refuse it.
        // The first row, though valid, must then be absent, because commit is never reached.
        val refus = runCatching {
            baseDeDonnees.setEnvoyerDonneesQuestionnaireAuto(listOf(oui, oui + 1000), "SN-42", RuntimeEnvironment.getApplication(), null)
        }
        assertTrue(refus.isFailure)
        assertEquals(listOf<String>(), BaseDeTest.lire("SELECT reponse_id FROM reponse_envoyee"))
    }
}
