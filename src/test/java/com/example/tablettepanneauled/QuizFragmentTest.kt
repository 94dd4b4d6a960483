/*
 * Drives the real MainActivity under Robolectric against the local test database. Each test seeds
 * rows, starts the activity through demarrer, clicks buttons and then checks views, dialogs,
 * navigation and stored rows. Database calls run off the main thread, so every check after a click
 * that reaches the base waits through attendre or a helper built on it. quitterPendant holds a
 * table lock so that the activity can be destroyed while such work is still blocked.
 */
package com.example.tablettepanneauled

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.NavHostFragment

import com.example.tablettepanneauled.data.BaseDeDonnees

import kotlinx.coroutines.Job

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class QuizFragmentTest {

    /**
     * Kept so quitterPendant can move the activity through pause, stop and destroy.
     */
    private lateinit var controleur: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    /**
     * Ids returned by BaseDeTest.question: index 0 is the question, followed by its answers in
     * order.
     */
    private lateinit var question1: List<Int>
    private lateinit var question2: List<Int>

    /**
     * Runs before each test and empties the tables first, so every test starts from the same
     * two-question questionnaire with French and German texts.
     */
    @Before
    fun preparerQuestionnaire() {
        BaseDeTest.vider()
        question1 = BaseDeTest.question(1, 1, "q_forme", "r_bien", "r_moyen", "r_mal")
        question2 = BaseDeTest.question(1, 2, "q_revenir", "r_oui", "r_non")
        // This question belongs to questionnaire 2 and checks that only questionnaire 1 is shown:
        // the counter reads 1/2, not 1/3.
        BaseDeTest.question(2, 1, "q_autre", "r_oui")
        BaseDeTest.traduire("question_langue", "français", "q_forme" to "Comment vous sentez-vous aujourd'hui ?", "q_revenir" to "Reviendrez-vous ?")
        BaseDeTest.traduire("question_langue", "allemand", "q_forme" to "Wie fühlen Sie sich heute?", "q_revenir" to "Kommen Sie wieder?")
        BaseDeTest.traduire("reponse_langue", "français", "r_bien" to "Bien", "r_moyen" to "Moyen", "r_mal" to "Mal", "r_oui" to "Oui", "r_non" to "Non")
        BaseDeTest.traduire("reponse_langue", "allemand", "r_bien" to "Gut", "r_moyen" to "Mittel", "r_mal" to "Schlecht", "r_oui" to "Ja", "r_non" to "Nein")
    }

    /**
     * Preferences are written with commit so they are stored before the activity starts. The
     * serial number and a compteur_soins of 5 let the send tests check whether the counter is
     * reset or kept.
     */
    private fun demarrer(wifi: Boolean, langue: String = "fr") {
        val application = RuntimeEnvironment.getApplication()
        application.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).edit().putString("selected_language", langue).commit()
        application.getSharedPreferences("com.bfpresearch.tabletteled.preferences", Context.MODE_PRIVATE).edit()
            .putString("numero_serie", "SN-42").putInt("compteur_soins", 5).commit()
        // A connected Wi-Fi network is made active only when wifi is true; tests run with false
        // expect the quiz to refuse to start.
        if (wifi) {
            val connectivityManager = application.getSystemService(ConnectivityManager::class.java)
            shadowOf(connectivityManager).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
            )
        }
        // setup moves the activity through create, start and resume, and makes it visible.
        controleur = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controleur.get()
    }

    /** Fait tourner la boucle principale jusqu'à la condition : le travail en base passe sur un autre fil. */
    private fun attendre(condition: () -> Boolean) {
        // Fails through check after 10 seconds; the short sleep between passes of the main looper
        // leaves time for the IO thread.
        val limite = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < limite) { "condition non atteinte" }
            Thread.sleep(10)
        }
    }

    private fun <T : View> vue(id: Int): T = activity.findViewById(id)

    /**
     * The id of the navigation graph's current destination, or null if none is set.
     */
    private fun destination() = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
        .navController.currentDestination?.id

    /**
     * The latest dialog shown; the cast assumes it is an AppCompat AlertDialog.
     */
    private fun dialogue() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Attend le dialogue d'erreur réseau et vérifie son message. */
    private fun attendreErreurReseau(): AlertDialog {
        attendre { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(activity.getString(R.string.network_error_message), dialogue().findViewById<TextView>(android.R.id.message)?.text.toString())
        return dialogue()
    }

    /**
     * Quitte l'écran pendant que la table reponse est verrouillée, donc pendant le travail en base
     * lancé par le bouton ; ce travail, annulé, ne doit rien lever.
     */
    private fun quitterPendant(bouton: Int) {
        // The quiz fragment is the navigation host's first child. Its scope's Job is taken now
        // because the fragment is destroyed below.
        val quiz = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments[0]
        val travaux = quiz.lifecycleScope.coroutineContext[Job]!!
        val erreurs = mutableListOf<Throwable>()
        val gestionnaire = Thread.currentThread().uncaughtExceptionHandler
        // Exceptions that the cancelled work throws on the main thread are collected here instead
        // of ending the test; the finally block puts the previous handler back.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> erreurs.add(e) }
        try {
            // While this separate connection holds the write lock, the app's queries on reponse
            // wait. That keeps the click's database work running while the activity is paused,
            // stopped and destroyed.
            BaseDeDonnees.connexion().use { verrou ->
                verrou.createStatement().execute("LOCK TABLES reponse WRITE")
                vue<View>(bouton).performClick()
                controleur.pause().stop().destroy()
            }
            // This wait comes after use has closed the locking connection, which releases the
            // lock; the blocked call can then return and the cancelled coroutines end.
            attendre { travaux.children.none() }
        } finally {
            Thread.currentThread().uncaughtExceptionHandler = gestionnaire
        }
        assertEquals(listOf<Throwable>(), erreurs)
    }

    /**
     * Lists the answers in reading order: answers_container holds one column of rows, and each row
     * holds answer frames.
     */
    private fun reponses(): List<FrameLayout> {
        val lignes = vue<LinearLayout>(R.id.answers_container).getChildAt(0) as LinearLayout
        return (0 until lignes.childCount).flatMap { i ->
            val ligne = lignes.getChildAt(i) as LinearLayout
            (0 until ligne.childCount).map { ligne.getChildAt(it) as FrameLayout }
        }
    }

    /**
     * In each answer frame, child 0 is the ImageButton and child 1 is its label.
     */
    private fun texte(reponse: FrameLayout) = reponse.getChildAt(1) as TextView

    private fun commencer() {
        vue<View>(R.id.btn_commencer).performClick()
        // Waits until the question view is visible and the overlay is hidden, which the test
        // expects once the first question is ready.
        attendre { vue<View>(R.id.question).visibility == View.VISIBLE && vue<View>(R.id.scan_overlay_layout).visibility == View.GONE }
    }

    private fun suivant(id: Int) {
        vue<View>(id).performClick()
        // Returns once scan_overlay_layout is GONE, whether or not the click started database
        // work.
        attendre { vue<View>(R.id.scan_overlay_layout).visibility == View.GONE }
    }

    @Test
    fun ouvreSurLAccueilDuQuestionnaire() {
        // No Wi-Fi is needed here: nothing is clicked, so only the welcome state is checked.
        demarrer(wifi = false)
        assertEquals(R.id.quizFragment, destination())
        assertEquals(View.VISIBLE, vue<View>(R.id.btn_commencer).visibility)
        assertEquals(View.VISIBLE, vue<View>(R.id.welcome_screen).visibility)
        assertEquals(View.GONE, vue<View>(R.id.question_screen).visibility)
    }

    @Test
    fun sansWifiAfficheLAlerteEtRevientALAccueil() {
        demarrer(wifi = false)
        vue<View>(R.id.btn_commencer).performClick()
        // One pass of the main looper is enough, because the test expects the alert without any
        // wait on the base.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.homeFragment, destination())
        val alerte = dialogue()
        assertTrue(alerte.isShowing)
        assertEquals(activity.getString(R.string.cancel_button), alerte.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        // The positive button is expected to open the system Wi-Fi settings, checked through the
        // next started intent.
        alerte.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // Back returns from home to the quiz, so a second click must show the alert again, and the
        // negative button must close it.
        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        vue<View>(R.id.btn_commencer).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val seconde = dialogue()
        assertTrue(seconde.isShowing)
        seconde.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(seconde.isShowing)
    }

    @Test
    fun afficheLaPremiereQuestionDansLaLangueChoisie() {
        demarrer(wifi = true, langue = "de")
        commencer()
        // With language "de" the test expects the "allemand" rows, and it expects one space of the
        // question to be replaced by a line break.
        assertEquals("Wie fühlen\nSie sich heute?", vue<TextView>(R.id.question).text.toString())
        assertEquals("1/2", vue<TextView>(R.id.question_number).text.toString())
        assertEquals(listOf("Gut", "Mittel", "Schlecht"), reponses().map { texte(it).text.toString() })
        // Three answers are laid out two per row: the first two sit in a row of 2, and the third
        // is alone in a row of 1.
        assertEquals(listOf(2, 2, 1), reponses().map { (it.parent as LinearLayout).childCount })
        assertEquals(View.VISIBLE, vue<View>(R.id.next).visibility)
        assertEquals(View.GONE, vue<View>(R.id.envoyer).visibility)
    }

    @Test
    fun questionnaireVideRevientALAccueil() {
        BaseDeTest.vider()
        demarrer(wifi = true)
        vue<View>(R.id.btn_commencer).performClick()
        // With no questions in the base, the quiz is expected to go back home.
        attendre { destination() == R.id.homeFragment }
    }

    @Test
    fun quitterPendantLeChargementNeLevePasDErreur() {
        demarrer(wifi = true)
        quitterPendant(R.id.btn_commencer)
    }

    @Test
    fun laReponseChoisieEstMiseEnEvidence() {
        demarrer(wifi = true)
        commencer()
        // Clicking a second answer must move the highlight. Only the last choice keeps the valide
        // image and white text, while the others return to blanc and brown.
        reponses()[0].performClick()
        reponses()[2].performClick()
        val images = reponses().map { shadowOf((it.getChildAt(0) as ImageButton).drawable).createdFromResId }
        assertEquals(listOf(R.drawable.bouton_reponse_quiz_blanc, R.drawable.bouton_reponse_quiz_blanc, R.drawable.bouton_reponse_quiz_valide), images)
        val brun = activity.getColor(R.color.brown)
        assertEquals(listOf(brun, brun, Color.WHITE), reponses().map { texte(it).currentTextColor })
    }

    @Test
    fun suivantDemandeUneReponsePuisAfficheLaQuestionSuivante() {
        demarrer(wifi = true)
        commencer()
        // Without a chosen answer, next only shows a toast, and the counter stays at 1/2.
        suivant(R.id.next)
        assertEquals(activity.getString(R.string.selectionner_reponse), ShadowToast.getTextOfLatestToast())
        assertEquals("1/2", vue<TextView>(R.id.question_number).text.toString())

        reponses()[1].performClick()
        suivant(R.id.next)
        assertEquals("2/2", vue<TextView>(R.id.question_number).text.toString())
        assertEquals("Reviendrez-vous\n?", vue<TextView>(R.id.question).text.toString())
        assertEquals(listOf("Oui", "Non"), reponses().map { texte(it).text.toString() })
        // On the last question, next is hidden and envoyer takes its place.
        assertEquals(View.GONE, vue<View>(R.id.next).visibility)
        assertEquals(View.VISIBLE, vue<View>(R.id.envoyer).visibility)
        assertEquals(View.VISIBLE, vue<View>(R.id.envoyer_text).visibility)
    }

    @Test
    fun quitterPendantSuivantNeLevePasDErreur() {
        demarrer(wifi = true)
        commencer()
        reponses()[0].performClick()
        quitterPendant(R.id.next)
    }

    @Test
    fun envoyerEnregistreLesReponsesEtRemetLeCompteurAZero() {
        demarrer(wifi = true)
        commencer()
        // Answer index 2 of q_forme is r_mal, which is question1[3], and answer index 1 of
        // q_revenir is r_non, which is question2[2]; the stored rows must appear in that order.
        reponses()[2].performClick()
        suivant(R.id.next)
        // Clicking envoyer with no answer chosen on the second question shows the same toast.
        suivant(R.id.envoyer)
        assertEquals(activity.getString(R.string.selectionner_reponse), ShadowToast.getTextOfLatestToast())

        reponses()[1].performClick()
        vue<View>(R.id.envoyer).performClick()
        attendre { destination() == R.id.homeFragment }
        assertEquals(listOf("SN-42"), BaseDeTest.lire("SELECT numero_serie FROM tablette"))
        assertEquals(
            listOf("SN-42 ${question1[3]}", "SN-42 ${question2[2]}"),
            BaseDeTest.lire("SELECT CONCAT(numero_serie, ' ', reponse_id) FROM reponse_envoyee ORDER BY ordre")
        )
        val preferences = activity.getSharedPreferences("com.bfpresearch.tabletteled.preferences", Context.MODE_PRIVATE)
        // After a successful send, the counter that demarrer stored as 5 must be 0.
        assertEquals(0, preferences.getInt("compteur_soins", -1))
    }

    @Test
    fun envoiRefuseParLaBaseGardeLeCompteur() {
        demarrer(wifi = true)
        commencer()
        reponses()[0].performClick()
        suivant(R.id.next)
        reponses()[0].performClick()
        // Renaming the table makes the send fail in the base. The finally block renames it back
        // even if the wait fails, so later tests still find the table.
        BaseDeTest.executer("RENAME TABLE reponse_envoyee TO reponse_envoyee_absente")
        try {
            vue<View>(R.id.envoyer).performClick()
            attendreErreurReseau()
        } finally {
            BaseDeTest.executer("RENAME TABLE reponse_envoyee_absente TO reponse_envoyee")
        }
        // A failed send must keep the quiz open and leave the counter at 5.
        assertEquals(R.id.quizFragment, destination())
        val preferences = activity.getSharedPreferences("com.bfpresearch.tabletteled.preferences", Context.MODE_PRIVATE)
        assertEquals(5, preferences.getInt("compteur_soins", -1))
    }

    @Test
    fun quitterPendantEnvoyerNeLevePasDErreur() {
        demarrer(wifi = true)
        commencer()
        reponses()[0].performClick()
        suivant(R.id.next)
        reponses()[0].performClick()
        quitterPendant(R.id.envoyer)
    }

    @Test
    fun texteManquantAfficheLErreurReseauPuisRevientALAccueil() {
        // Removing one French answer text makes its lookup return "", which the quiz must report
        // with the network error dialog.
        BaseDeTest.executer("DELETE FROM reponse_langue WHERE cle = 'r_moyen' AND langue = 'français'")
        demarrer(wifi = true)
        vue<View>(R.id.btn_commencer).performClick()
        val erreur = attendreErreurReseau()
        // No answer is shown while the error is up, and the dialog's button leads back home.
        assertEquals(View.GONE, vue<View>(R.id.answers_container).visibility)
        erreur.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        attendre { destination() == R.id.homeFragment }
    }
}
