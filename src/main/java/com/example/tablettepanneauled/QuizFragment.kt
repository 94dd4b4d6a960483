/*
 * Runs a one-pass questionnaire: a welcome view, then one question at a time with tappable answer
 * tiles, then submission and a return to the home destination. The start button checks Wi-Fi and
 * loads the question list through QuestionBank and QuestionRepository. displayQuestion then
 * fetches the question and answer wording in the stored language from BaseDeDonnees and builds the
 * tiles, and handleAnswerSelected records the tapped answer key. NEXT and ENVOYER turn that key
 * and the question id into a response id appended to responsesList, and ENVOYER then uploads
 * everything and resets the care counter. The isLoading flag, set through setLoadingState, blocks
 * clicks while a coroutine works; failures while answering or displaying go through handleError to
 * a dialog that leads home, while a failed load goes home directly.
 */
package com.example.tablettepanneauled

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController

import com.example.tablettepanneauled.data.BaseDeDonnees
import com.example.tablettepanneauled.data.Question
import com.example.tablettepanneauled.data.QuestionBank
import com.example.tablettepanneauled.data.QuestionRepository
import com.example.tablettepanneauled.databinding.FragmentQuizBinding

import java.util.Locale

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every exit from this screen uses QuizFragmentDirections.actionQuizFragmentToHomeFragment with
 * the same five arguments.
 */
class QuizFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; outside that window binding throws
     * NullPointerException, which includes any coroutine step that touches views after the view is
     * gone.
     */
    private var _binding: FragmentQuizBinding? = null
    private val binding get() = _binding!!

    /**
     * Key of the care counter, used in the same preferences file by onViewCreated, which only logs
     * it, and by resetCompteurSoins, which sets it to 0 after a successful submission.
     */
    private val PREF_COMPTEUR_SOINS = "compteur_soins"

    /**
     * Set once the questions load, and cleared in onDestroyView along with the binding.
     */
    private var questionRepository: QuestionRepository? = null
    /**
     * Ordered question list; NEXT and ENVOYER both read questions[currentQuestionIndex], so the
     * index must stay below size while a question is on screen.
     */
    private var questions: List<Question> = listOf()
    private var currentQuestionIndex = 0
    /**
     * Untranslated answer key of the tapped tile, not the displayed wording; an empty string means
     * nothing was chosen, which both buttons answer with a toast. It is reset to empty after each
     * answer is recorded.
     */
    private var selectedAnswer: String = ""
    /**
     * Response ids in question order, one appended per answered question; ENVOYER passes the whole
     * list to the questionnaire upload.
     */
    private val responsesList = mutableListOf<Int>()
    /**
     * One instance serves every lookup and upload made by this screen.
     */
    private val baseDeDonnees = BaseDeDonnees()

    /**
     * True while questions load, a response id is fetched or data is sent. The start, NEXT and
     * ENVOYER listeners, the tile listener and handleAnswerSelected all return early while it is
     * set, so a double tap cannot record an answer twice.
     */
    private var isLoading = false

    private var coroutine: Job? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Log.d("QuizFragment", "=== onCreateView appelé ===")
        _binding = FragmentQuizBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d("QuizFragment", "=== onViewCreated appelé ===")

        // The welcome view shows first; the question view stays hidden until btnCommencer is
        // tapped.
        binding.welcomeScreen.visibility = View.VISIBLE
        binding.questionScreen.visibility = View.GONE

        // Read here only to log the counter; the value drives no decision in this fragment.
        val sharedPreferences = requireContext().getSharedPreferences("com.bfpresearch.tabletteled.preferences", Context.MODE_PRIVATE)
        val compteurSoinsActuel = sharedPreferences.getInt(PREF_COMPTEUR_SOINS, 0)
        Log.d("QuizFragment", "Le QuizFragment a été démarré. Compteur de soins actuel : $compteurSoinsActuel")

        binding.btnCommencer.setOnClickListener {
            Log.d("QuizFragment", "=== Bouton Commencer cliqué ===")

            // Stops a second tap from starting a second load while the first is still running.
            if (isLoading) {
                Log.w("QuizFragment", "Clic ignoré car déjà en cours de chargement")
                return@setOnClickListener
            }

            // Disables the buttons and shows the overlay before the screens swap, so no tap
            // reaches the question view while it is still empty.
            setLoadingState(true)

            binding.welcomeScreen.visibility = View.GONE
            binding.questionScreen.visibility = View.VISIBLE

            // Charger le contenu du quiz
            loadQuizContent()
        }

        // Question, answers and both navigation buttons stay hidden until the first
        // displayQuestion call fills them in and updateButtonVisibility picks NEXT or ENVOYER.
        binding.question.visibility = View.GONE
        binding.answersContainer.visibility = View.GONE
        binding.next.visibility = View.GONE
        binding.nextText.visibility = View.GONE
        binding.envoyer.visibility = View.GONE
        binding.envoyerText.visibility = View.GONE

        // Visible only while at least one question remains after the current one (see
        // updateButtonVisibility).
        binding.next.setOnClickListener {
            Log.d("QuizFragment", "=== Bouton NEXT cliqué ===")
            Log.d("QuizFragment", "État actuel -> currentQuestionIndex: $currentQuestionIndex, selectedAnswer: '$selectedAnswer', responsesList: $responsesList")

            if (isLoading) {
                Log.w("QuizFragment", "Clic NEXT ignoré car déjà en cours de chargement")
                return@setOnClickListener
            }

            setLoadingState(true)
            // lifecycleScope dispatches on the main thread, so the view updates inside this
            // coroutine need no thread switch.
            lifecycleScope.launch {
                try {
                    Log.d("QuizFragment", "Début du traitement NEXT dans coroutine")

                    // An empty key means no tile was tapped for this question.
                    if (selectedAnswer.isNotEmpty()) {
                        Log.d("QuizFragment", "Réponse sélectionnée valide : '$selectedAnswer'")

                        // currentQuestionIndex still names the question on screen; it moves
                        // forward only after this question's response id is stored.
                        val currentQuestion = questions[currentQuestionIndex]
                        Log.d("QuizFragment", "Question actuelle : ${currentQuestion.text} (ID: ${currentQuestion.id})")

                        val questionId = getQuestionId(currentQuestion)
                        Log.d("QuizFragment", "QuestionID récupéré : $questionId")

                        // Appel à la BDD pour obtenir l'ResponseID correspondant
                        Log.d("QuizFragment", "Appel à baseDeDonnees.getRecupererID avec réponse='$selectedAnswer' et questionId=$questionId")
                        // Any exception here but a cancellation, including one from the
                        // conversion, lands in the catch below and ends in the network error dialog.
                        val responseId = baseDeDonnees.getRecupererID(selectedAnswer, questionId).toInt()
                        Log.d("QuizFragment", "ResponseID reçu de la BD : $responseId")

                        // A result of 0 counts as not found (see isErrorValue); the answer is then
                        // not stored, the index does not move, and the error dialog leads home.
                        if (isErrorValue(responseId)) {
                            Log.e("QuizFragment", "ERREUR : ResponseID invalide ($responseId) pour réponse='$selectedAnswer' et questionId=$questionId")
                            handleError("Réponse non trouvée ou erreur réseau lors de getRecupererID.")
                            return@launch
                        }

                        Log.d("QuizFragment", "ResponseID valide : $responseId")
                        // Clearing the key before moving on makes the next question start with no
                        // choice, so tapping NEXT again without picking a tile shows the toast.
                        selectedAnswer = ""
                        responsesList.add(responseId)
                        Log.d("QuizFragment", "Réponse ajoutée à la liste. Nouvelle liste : $responsesList")

                        // Passer à la question suivante
                        currentQuestionIndex++
                        Log.d("QuizFragment", "Index incrémenté : $currentQuestionIndex (total questions: ${questions.size})")

                        // While the index is inside the list the next question is rendered; on
                        // success displayQuestion clears the loading state at its own end.
                        if (currentQuestionIndex < questions.size) {
                            Log.d("QuizFragment", "Affichage de la question suivante (index $currentQuestionIndex)")
                            displayQuestion(questions[currentQuestionIndex])
                        } else {
                            Log.d("QuizFragment", "Toutes les questions ont été parcourues")
                        }

                        // Mise à jour de l'interface
                        updateButtonVisibility()
                    } else {
                        Log.w("QuizFragment", "Aucune réponse sélectionnée")
                        // Aucune réponse choisie
                        Toast.makeText(context, getString(R.string.selectionner_reponse), Toast.LENGTH_SHORT).show()
                    }

                    // Also reached after the toast, where nothing else has cleared the loading
                    // state.
                    setLoadingState(false)
                    Log.d("QuizFragment", "Fin du traitement NEXT avec succès")
                } catch (e: CancellationException) {
                    // Leaving the screen cancels this work after the view is gone: nothing is left to show.
                    throw e
                } catch (e: Exception) {
                    Log.e("QuizFragment", "EXCEPTION dans le traitement NEXT : ${e.message}", e)
                    handleError("Erreur lors de la récupération de l'ID de la réponse : ${e.message}")
                }
            }
        }

        // Visible only on the last question; it records that question's answer, uploads, resets
        // the counter and leaves the screen.
        binding.envoyer.setOnClickListener {
            Log.d("QuizFragment", "=== Bouton ENVOYER cliqué ===")
            Log.d("QuizFragment", "État actuel -> currentQuestionIndex: $currentQuestionIndex, selectedAnswer: '$selectedAnswer', responsesList: $responsesList")

            if (isLoading) {
                Log.w("QuizFragment", "Clic ENVOYER ignoré car déjà en cours de chargement")
                return@setOnClickListener
            }

            setLoadingState(true)

            lifecycleScope.launch {
                try {
                    Log.d("QuizFragment", "Début du traitement ENVOYER dans coroutine")

                    if (selectedAnswer.isNotEmpty()) {
                        Log.d("QuizFragment", "Dernière réponse sélectionnée : '$selectedAnswer'")

                        // Obtenir la question actuelle
                        val currentQuestion = questions[currentQuestionIndex]
                        // Same lookup as NEXT: the question id together with the untranslated
                        // answer key.
                        Log.d("QuizFragment", "Dernière question : ${currentQuestion.text} (ID: ${currentQuestion.id})")

                        val questionId = getQuestionId(currentQuestion)
                        Log.d("QuizFragment", "QuestionID pour dernière question : $questionId")

                        // Appel à la base de données pour récupérer l'ResponseID
                        Log.d("QuizFragment", "Appel à baseDeDonnees.getRecupererID pour dernière réponse='$selectedAnswer' et questionId=$questionId")

                        val responseId = baseDeDonnees.getRecupererID(selectedAnswer, questionId).toInt()
                        Log.d("QuizFragment", "ResponseID pour dernière réponse : $responseId")

                        // Vérifier si la valeur est une erreur
                        if (isErrorValue(responseId)) {
                            Log.e("QuizFragment", "ERREUR : ResponseID invalide ($responseId) pour dernière réponse")
                            selectedAnswer = ""
                            handleError("Réponse non trouvée ou erreur réseau lors de getRecupererID pour envoyer.")
                            return@launch
                        }

                        // Réinitialisation de la réponse sélectionnée
                        selectedAnswer = ""

                        // Ajouter l'ResponseID à la liste des réponses
                        responsesList.add(responseId)
                        // The list now holds one id per question, in order: for 4 questions, 4
                        // ids.
                        Log.d("QuizFragment", "Dernière réponse ajoutée. Liste finale : $responsesList")

                        // Serial number read through SharedPreferencesUtil; it is passed to both
                        // uploads.
                        val numeroSerie = SharedPreferencesUtil.getNumeroSerie(requireContext())
                        Log.d("QuizFragment", "Numéro de série : $numeroSerie")

                        // Envoyer les réponses à la base de données
                        Log.d("QuizFragment", "Envoi des données tablette...")
                        // Tablet data goes first, then the questionnaire; if either call throws,
                        // the counter is not reset and the catch below shows the error dialog
                        // instead of navigating.
                        baseDeDonnees.setEnvoyerDonneesTablette(numeroSerie)

                        Log.d("QuizFragment", "Envoi des données questionnaire...")
                        // activity as? MainActivity yields null instead of throwing when the host
                        // activity is of another type.
                        baseDeDonnees.setEnvoyerDonneesQuestionnaireAuto(responsesList, numeroSerie, requireContext(), activity as? MainActivity)

                        Log.d("QuizFragment", "Réinitialisation du compteur de soins...")
                        // Runs only after both uploads returned without an exception.
                        resetCompteurSoins()

                        Log.d("QuizFragment", "Navigation vers HomeFragment...")
                        // There is no setLoadingState(false) on this path: the screen is left
                        // while still in the loading state.
                        val action = QuizFragmentDirections.actionQuizFragmentToHomeFragment(0, 0, 0L, false, 0)
                        findNavController().navigate(action)
                        Log.d("QuizFragment", "Navigation terminée avec succès")
                    } else {
                        Log.w("QuizFragment", "Aucune dernière réponse sélectionnée")
                        Toast.makeText(context, getString(R.string.selectionner_reponse), Toast.LENGTH_SHORT).show()
                        // Staying on this question needs the buttons re-enabled here, since no
                        // navigation follows.
                        setLoadingState(false)
                    }
                } catch (e: CancellationException) {
                    // Leaving the screen cancels this work after the view is gone: nothing is left to show.
                    throw e
                } catch (e: Exception) {
                    Log.e("QuizFragment", "EXCEPTION dans le traitement ENVOYER : ${e.message}", e)
                    handleError("Erreur lors de l'envoi des réponses : ${e.message}")
                }
            }
        }
    }

    /**
     * Toggles the overlay, the alpha and the enabled state of both button groups together; it
     * never changes whether NEXT or ENVOYER is visible, which updateButtonVisibility owns. It
     * needs a live binding, so it must not run after onDestroyView.
     */
    private fun setLoadingState(loading: Boolean) {
        Log.d("QuizFragment", "=== setLoadingState($loading) ===")
        isLoading = loading

        if (loading) {
            Log.d("QuizFragment", "Activation de l'état de chargement")
            binding.scanOverlayLayout.visibility = View.VISIBLE
            binding.next.isEnabled = false
            binding.envoyer.isEnabled = false
            binding.next.alpha = 0.5f
            binding.nextText.alpha = 0.5f
            binding.envoyer.alpha = 0.5f
            binding.envoyerText.alpha = 0.5f
            // Disabling a ViewGroup does not disable its children, so tile taps are blocked by the
            // isLoading checks in their listener instead.
            binding.answersContainer.isEnabled = false
            binding.answersContainer.alpha = 0.5f
        } else {
            Log.d("QuizFragment", "Désactivation de l'état de chargement")
            binding.scanOverlayLayout.visibility = View.GONE
            binding.next.isEnabled = true
            binding.envoyer.isEnabled = true
            binding.next.alpha = 1f
            binding.nextText.alpha = 1f
            binding.envoyer.alpha = 1f
            binding.envoyerText.alpha = 1f
            binding.answersContainer.isEnabled = true
            binding.answersContainer.alpha = 1f
        }
    }

    /**
     * Must run after the question view is visible; it fills questions and shows the first one, or
     * leaves the screen.
     */
    private fun loadQuizContent() {
        Log.d("QuizFragment", "=== loadQuizContent() appelé ===")

        val context = requireContext()

        // Without an active, connected Wi-Fi network the quiz is not started at all.
        if (!isWifiEnabled(context)) {
            Log.w("QuizFragment", "WiFi non activé")
            // The dialog is built on the activity, so it stays up over the home screen reached by
            // the navigation just below.
            showWifiAlertDialog()
            setLoadingState(false)
            val action = QuizFragmentDirections.actionQuizFragmentToHomeFragment(0, 0, 0L, false, 0)
            findNavController().navigate(action)
        } else {
            Log.d("QuizFragment", "WiFi activé, chargement des questions...")
            lifecycleScope.launch {
                try {
                    setLoadingState(true)
                    // Initialisation de la banque de questions et récupération des questions
                    Log.d("QuizFragment", "Création de QuestionBank...")
                    // The bank is filled by retrieveQuestions before it is handed to
                    // QuestionRepository, whose questions list then becomes this fragment's list.
                    val questionBank = QuestionBank(1)

                    Log.d("QuizFragment", "QuestionBank créé, récupération des questions...")
                    questionBank.retrieveQuestions()
                    Log.d("QuizFragment", "Questions récupérées depuis QuestionBank")

                    questionRepository = QuestionRepository(questionBank)
                    // Falls back to an empty list, which the check below turns into an exit to
                    // home.
                    questions = questionRepository?.questions ?: emptyList()
                    Log.d("QuizFragment", "Nombre de questions chargées : ${questions.size}")

                    // Debug: afficher toutes les questions chargées
                    questions.forEachIndexed { index, question ->
                        Log.d("QuizFragment", "Question $index : ${question.text} (ID: ${question.id}) - Réponses: ${question.answers}")
                    }

                    // With no questions there is nothing to show, so the screen is left.
                    if (questions.isEmpty()) {
                        Log.w("QuizFragment", "Aucune question disponible.")
                        navigateToHome()
                    } else {
                        // Affichage de la première question
                        Log.d("QuizFragment", "Affichage de la première question (index 0)")
                        // currentQuestionIndex is 0 on a fresh instance, so this shows the first
                        // question.
                        displayQuestion(questions[currentQuestionIndex])
                        updateButtonVisibility()
                    }

                    // On the display path displayQuestion has already cleared the loading state;
                    // this call also covers the empty-list exit.
                    setLoadingState(false)
                    Log.d("QuizFragment", "loadQuizContent terminé avec succès")
                } catch (e: CancellationException) {
                    // Leaving the screen cancels this work after the view is gone: nothing is left to show.
                    throw e
                } catch (e: Exception) {
                    // A failed load goes straight home with no dialog, unlike failures later in
                    // the quiz.
                    setLoadingState(false)
                    Log.e("QuizFragment", "EXCEPTION dans loadQuizContent : ${e.message}", e)
                    navigateToHome()
                }
            }
        }
    }

    private fun navigateToHome() {
        Log.d("QuizFragment", "=== navigateToHome() appelé ===")
        val action = QuizFragmentDirections.actionQuizFragmentToHomeFragment(0, 0, 0L, false, 0)
        findNavController().navigate(action)
    }

    /**
     * Both NEXT and ENVOYER take the id through this method; it returns question.id unchanged.
     */
    private fun getQuestionId(question: Question): Int {
        Log.d("QuizFragment", "getQuestionId pour question '${question.text}' : ${question.id}")
        return question.id
    }

    private fun resetCompteurSoins() {
        Log.d("QuizFragment", "=== resetCompteurSoins() appelé ===")
        val sharedPreferences = requireContext().getSharedPreferences("com.bfpresearch.tabletteled.preferences", Context.MODE_PRIVATE)
        with(sharedPreferences.edit()) {
            putInt(PREF_COMPTEUR_SOINS, 0)
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so the navigation that follows does not wait on storage.
            apply()
        }
        Log.d("QuizFragment", "Compteur de soins réinitialisé à 0")
    }

    /**
     * True only when the active network is Wi-Fi and connected; an active mobile-data or Ethernet
     * link returns false, as does having no network at all.
     */
    private fun isWifiEnabled(context: Context): Boolean {
        Log.d("QuizFragment", "Vérification de l'état du WiFi...")
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        val isWifiConnected = networkInfo != null && networkInfo.type == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected
        Log.d("QuizFragment", "État du WiFi : $isWifiConnected")
        return isWifiConnected
    }

    /**
     * Without an attached activity there is nothing to build the dialog on, so it is skipped and
     * only the caller's navigation happens.
     */
    private fun showWifiAlertDialog() {
        Log.d("QuizFragment", "=== showWifiAlertDialog() appelé ===")
        val currentActivity = activity
        if (currentActivity == null) {
            Log.e("QuizFragment", "Activité null, impossible d'afficher l'alerte Wi-Fi")
            return
        }

        // Not cancelable, so it closes only through one of its two buttons.
        AlertDialog.Builder(currentActivity)
            .setTitle(getString(R.string.wifi_disabled_title))
            .setMessage(getString(R.string.wifi_disabled_message))
            .setCancelable(false)
            .setPositiveButton(getString(R.string.wifi_activate_button)) { _, _ ->
                Log.d("QuizFragment", "Bouton Activer Wi-Fi cliqué")
                // FLAG_ACTIVITY_NEW_TASK opens settings in its own task; if the Wi-Fi settings
                // screen cannot be opened the general settings screen is tried, and a second
                // failure is only logged.
                try {
                    val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    currentActivity.startActivity(intent)
                    Log.d("QuizFragment", "Intent Wi-Fi lancé avec succès")
                } catch (e: Exception) {
                    Log.e("QuizFragment", "Erreur lors de l'ouverture des paramètres Wi-Fi : ${e.message}")
                    try {
                        val alternativeIntent = Intent(Settings.ACTION_SETTINGS)
                        alternativeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        currentActivity.startActivity(alternativeIntent)
                    } catch (e2: Exception) {
                        Log.e("QuizFragment", "Erreur avec solution alternative : ${e2.message}")
                    }
                }
            }
            .setNegativeButton(getString(R.string.cancel_button)) { dialog, _ ->
                Log.d("QuizFragment", "Bouton Annuler cliqué")
                dialog.dismiss()
            }
            .show()
    }

    /**
     * End point of handleError: a blocking dialog whose only button returns home, so any failure
     * while answering ends the quiz.
     */
    private fun showNetworkErrorDialog() {
        Log.d("QuizFragment", "=== showNetworkErrorDialog() appelé ===")
        val currentActivity = activity
        // With no activity the dialog cannot be shown, so the fragment navigates home right away.
        if (currentActivity == null) {
            Log.w("QuizFragment", "Activité null dans showNetworkErrorDialog, navigation directe vers home")
            navigateToHome()
            return
        }

        AlertDialog.Builder(currentActivity)
            .setTitle(getString(R.string.network_error_title))
            .setMessage(getString(R.string.network_error_message))
            .setCancelable(false)
            .setPositiveButton(getString(R.string.ok_button)) { dialog, _ ->
                Log.d("QuizFragment", "Bouton OK cliqué dans dialog d'erreur réseau")
                // Dismiss first, then leave the screen.
                dialog.dismiss()
                navigateToHome()
            }
            .show()
    }

    /**
     * Picks NEXT or ENVOYER from the index alone. With 4 questions, index 0 to 2 show NEXT and
     * index 3 shows ENVOYER; with a single question ENVOYER appears on the first one.
     */
    private fun updateButtonVisibility() {
        Log.d("QuizFragment", "=== updateButtonVisibility() appelé ===")
        Log.d("QuizFragment", "updateButtonVisibility: currentQuestionIndex=$currentQuestionIndex, questions.size=${questions.size}")

        // size - 1 is the last index; >= also covers an index past the end.
        if (currentQuestionIndex >= questions.size - 1) {
            binding.next.visibility = View.GONE
            binding.nextText.visibility = View.GONE
            binding.envoyer.visibility = View.VISIBLE
            binding.envoyerText.visibility = View.VISIBLE
            Log.d("QuizFragment", "Dernière question - Affichage du bouton ENVOYER")
        } else {
            binding.next.visibility = View.VISIBLE
            binding.nextText.visibility = View.VISIBLE
            binding.envoyer.visibility = View.GONE
            binding.envoyerText.visibility = View.GONE
            Log.d("QuizFragment", "Question intermédiaire - Affichage du bouton NEXT")
        }
    }

    /**
     * Reads the language code from "app_preferences"; if none is stored, or the stored value is
     * null, the device's default language code is used.
     */
    private fun getLanguagePreference(): String {
        val sharedPreferences = requireContext().getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
        val selectedLanguage = sharedPreferences.getString("selected_language", Locale.getDefault().language) ?: Locale.getDefault().language
        Log.d("QuizFragment", "Langue sélectionnée : $selectedLanguage")
        return selectedLanguage
    }

    /**
     * Hides the old content behind the overlay, fetches the question wording, lays answer tiles
     * out two per row with wording fetched per answer, then swaps them into answersContainer and
     * clears the loading state. Each fetch is its own BaseDeDonnees call, one for the question and
     * one per answer, so 4 answers mean 5 calls in sequence. A failed fetch calls handleError and
     * returns, leaving the container hidden.
     */
    private suspend fun displayQuestion(question: Question) {
        Log.d("QuizFragment", "=== displayQuestion() appelé pour question : ${question.text} ===")

        try {
            Log.d("QuizFragment", "Masquage des éléments UI pendant le chargement")
            // The overlay is shown here, but isLoading stays as the caller set it.
            binding.scanOverlayLayout.visibility = View.VISIBLE
            binding.question.visibility = View.GONE
            binding.answersContainer.visibility = View.GONE
            binding.next.visibility = View.GONE
            binding.nextText.visibility = View.GONE
            binding.envoyer.visibility = View.GONE
            binding.envoyerText.visibility = View.GONE

            val currentLanguage = getLanguagePreference()
            // Maps the stored code to the language name passed to BaseDeDonnees; any code outside
            // the five listed falls back to "anglais".
            val selectedLanguage = when (currentLanguage) {
                "fr" -> "français"
                "en" -> "anglais"
                "de" -> "allemand"
                "es" -> "espagnol"
                "pl" -> "polonais"
                else -> "anglais"
            }

            Log.d("QuizFragment", "Langue mappée : $currentLanguage -> $selectedLanguage")

            // Appel à la base de données pour récupérer la question
            Log.d("QuizFragment", "Appel à baseDeDonnees.getRecupererLangueQuestion avec langue='$selectedLanguage' et texte='${question.text}'")
            // Looked up by the question's text in the chosen language; an empty, blank or "0"
            // result counts as failure.
            var questionText = baseDeDonnees.getRecupererLangueQuestion(selectedLanguage, question.text)
            Log.d("QuizFragment", "Texte de question reçu : '$questionText'")

            // Vérifier si la valeur est une erreur
            if (isErrorValue(questionText)) {
                Log.e("QuizFragment", "ERREUR : Texte de question invalide ou erreur réseau pour '${question.text}'")
                handleError("Texte de question invalide ou erreur réseau.")
                return
            }

            // Formatter le texte de la question sur deux lignes si nécessaire
            if (questionText.contains(" ")) {
                // Splits on single spaces and breaks the line at the middle word, the odd word
                // going to the second line: "a b c" has 3 words, midpoint 1, and becomes "a" then
                // "b c". Text without a space stays on one line.
                val words = questionText.split(" ")
                val midPoint = words.size / 2
                val firstHalf = words.subList(0, midPoint).joinToString(" ")
                val secondHalf = words.subList(midPoint, words.size).joinToString(" ")
                questionText = "$firstHalf\n$secondHalf"
                Log.d("QuizFragment", "Texte formaté sur deux lignes : '$questionText'")
            }

            // Mettre à jour le numéro de la question
            binding.questionNumber.text = getString(R.string.question_number, currentQuestionIndex + 1, questions.size)
            Log.d("QuizFragment", "Numéro de question mis à jour : ${currentQuestionIndex + 1}/${questions.size}")

            // Création du layout pour les réponses
            val answersLayout = LinearLayout(requireContext()).apply {
                // Vertical stack of rows; it becomes the only child of answersContainer, a
                // structure handleAnswerSelected relies on.
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            }

            val answers = question.answers
            Log.d("QuizFragment", "Nombre de réponses : ${answers.size}")
            answers.forEachIndexed { index, answer ->
                Log.d("QuizFragment", "Réponse $index : '$answer'")
            }

            // Two tiles per row, rounding up: 5 answers give 3 rows, 4 give 2, and 0 give no rows.
            val numRows = (answers.size + 1) / 2
            Log.d("QuizFragment", "Nombre de rangées : $numRows")

            repeat(numRows) { row ->
                Log.d("QuizFragment", "Création de la rangée $row")

                val rowLayout = LinearLayout(requireContext()).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        bottomMargin = 12 // Espacement entre les rangées
                    }
                }

                // Full rows hold 2 and the last row holds what is left: for 5 answers, row 2 gets
                // 5 - 4 = 1.
                val buttonsInRow = minOf(2, answers.size - row * 2)
                Log.d("QuizFragment", "Nombre de boutons dans la rangée $row : $buttonsInRow")

                repeat(buttonsInRow) { col ->
                    val index = row * 2 + col
                    // The index runs row * 2 + col: 0 and 1 in row 0, 2 and 3 in row 1, and so on.
                    if (index < answers.size) {
                        val answer = answers[index]
                        Log.d("QuizFragment", "Création du bouton pour réponse $index : '$answer'")

                        // Conteneur pour le bouton (FrameLayout pour superposer l'image et le texte)
                        val frameLayout = FrameLayout(requireContext())

                        // Calcul de la position des boutons pour les centrer avec un espacement
                        val buttonWidth = 300 // Largeur en DP
                        // Whole display width in dp, not the container's width; margins below are
                        // worked out in dp and converted to pixels with the same density.
                        val screenWidth = resources.displayMetrics.widthPixels / resources.displayMetrics.density
                        // Negative, so the two tiles of a row overlap: each gives up half of it on
                        // the side facing the other.
                        val spacing = -50 // Espacement entre les boutons en DP

                        if (buttonsInRow == 1) {
                            // Bouton seul au centre
                            val params = LinearLayout.LayoutParams(
                                (buttonWidth * resources.displayMetrics.density).toInt(),
                                LinearLayout.LayoutParams.WRAP_CONTENT
                            )

                            // With a display 1280 dp wide, (1280 - 300) / 2 - 20 = 470 dp on each
                            // side, which at density 2 is 940 px of margin.
                            val centerPosition = (screenWidth - buttonWidth) / 2 - 20
                            params.marginStart = (centerPosition * resources.displayMetrics.density).toInt()
                            params.marginEnd = (centerPosition * resources.displayMetrics.density).toInt()

                            frameLayout.layoutParams = params
                            Log.d("QuizFragment", "Bouton seul centré pour réponse '$answer'")
                        } else {
                            // Deux boutons côte à côte
                            val totalButtonsWidth = buttonWidth * 2 + spacing
                            // With the same display, the total is 300 * 2 - 50 = 550 dp and the
                            // start is (1280 - 550) / 2 - 20 = 345 dp; at density 2 the left tile
                            // gets 690 px before it and -50 px after it, the right tile -50 px
                            // before it, so the tiles overlap by 100 px.
                            val startPosition = (screenWidth - totalButtonsWidth) / 2 - 20

                            val params = LinearLayout.LayoutParams(
                                (buttonWidth * resources.displayMetrics.density).toInt(),
                                LinearLayout.LayoutParams.WRAP_CONTENT
                            )

                            when (col) {
                                0 -> {
                                    params.marginStart = (startPosition * resources.displayMetrics.density).toInt()
                                    params.marginEnd = (spacing * resources.displayMetrics.density / 2).toInt()
                                }
                                1 -> {
                                    params.marginStart = (spacing * resources.displayMetrics.density / 2).toInt()
                                }
                            }

                            frameLayout.layoutParams = params
                            Log.d("QuizFragment", "Bouton $col positionné pour réponse '$answer'")
                        }

                        // Image de fond du bouton
                        val imageButton = ImageButton(requireContext()).apply {
                            // The height is a fixed 160 px, not dp; handleAnswerSelected sets
                            // every tile back to the same 160 px.
                            layoutParams = FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                160 // Hauteur en pixels
                            )
                            background = null
                            setImageResource(R.drawable.bouton_reponse_quiz_blanc)
                            scaleType = ImageView.ScaleType.FIT_CENTER
                            adjustViewBounds = true
                            // The tag holds the untranslated answer key; the click listener uses
                            // the captured answer rather than reading the tag back.
                            tag = answer
                        }

                        // Texte du bouton
                        val textView = TextView(requireContext()).apply {
                            layoutParams = FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT,
                            )

                            Log.d("QuizFragment", "Appel à baseDeDonnees.getRecupererLangueReponse avec langue='$selectedLanguage' et réponse='$answer'")
                            // Fetched while the tile is being built, one call per answer.
                            val answerText = baseDeDonnees.getRecupererLangueReponse(selectedLanguage, answer)
                            Log.d("QuizFragment", "Texte de réponse reçu pour '$answer' : '$answerText'")

                            if (isErrorValue(answerText)) {
                                Log.e("QuizFragment", "ERREUR : Texte de réponse invalide ou erreur réseau pour : '$answer'")
                                handleError("Texte de réponse invalide ou erreur réseau pour : $answer")
                                // This return leaves displayQuestion itself, not just the apply
                                // block, because apply and repeat are inline; the rows built so
                                // far are never attached and the container stays hidden.
                                return
                            }

                            text = answerText
                            textSize = 16f
                            setTextColor(ContextCompat.getColor(requireContext(), R.color.brown))
                            gravity = Gravity.CENTER
                            includeFontPadding = false

                            // Ajustement du padding vertical pour la deuxième ligne
                            if (row == 1) {
                                // Only the second row gets the 15 px top padding; the first and
                                // any third row do not.
                                setPadding(0, 15, 0, 0)
                            }
                        }

                        // Gestion des clics
                        val clickListener = View.OnClickListener {
                            Log.d("QuizFragment", "Clic sur réponse : '$answer'")
                            // handleAnswerSelected checks isLoading again, so either check alone
                            // blocks the tap.
                            if (!isLoading) {
                                handleAnswerSelected(answer, frameLayout)
                            } else {
                                Log.w("QuizFragment", "Clic ignoré car en cours de chargement")
                            }
                        }

                        // The text view covers the image and becomes clickable once it has a
                        // listener, so the same listener goes on image, text and frame to make a
                        // tap anywhere on the tile select it.
                        imageButton.setOnClickListener(clickListener)
                        textView.setOnClickListener(clickListener)
                        frameLayout.setOnClickListener(clickListener)

                        // Order matters: handleAnswerSelected reads child 0 as the ImageButton and
                        // child 1 as the TextView.
                        frameLayout.addView(imageButton)
                        frameLayout.addView(textView)
                        rowLayout.addView(frameLayout)

                        Log.d("QuizFragment", "Bouton assemblé et ajouté pour réponse '$answer'")
                    }
                }

                answersLayout.addView(rowLayout)
                Log.d("QuizFragment", "Rangée $row ajoutée au layout")
            }

            // Attaching and revealing happen only after every answer wording was fetched, so a
            // failure partway leaves no half-built tile set on screen.
            withContext(Dispatchers.Main) {
                Log.d("QuizFragment", "Mise à jour de l'UI sur le thread principal")
                binding.question.text = questionText

                // IMPORTANT: Nettoyer complètement avant d'ajouter
                binding.answersContainer.removeAllViews()
                // Emptying the container first keeps answersLayout as its only child; otherwise
                // the previous question's layout would remain child 0 and be the one
                // handleAnswerSelected restyles.
                binding.answersContainer.addView(answersLayout)

                binding.question.visibility = View.VISIBLE
                binding.answersContainer.visibility = View.VISIBLE
                // Re-shows NEXT or ENVOYER, which were hidden at the start of this method.
                updateButtonVisibility()
                setLoadingState(false)

                Log.d("QuizFragment", "displayQuestion terminé avec succès pour question '${question.text}'")
            }
        } catch (e: Exception) {
            // Catches errors from the view building and the fetches; the dialog then leads home.
            Log.e("QuizFragment", "EXCEPTION dans displayQuestion pour question '${question.text}' : ${e.message}", e)
            withContext(Dispatchers.Main) {
                handleError("Erreur lors de l'affichage de la question : ${e.message}")
            }
        }
    }

    /**
     * Every tile is reset to the white image and brown text, then the tapped one gets the
     * validated image and white text, so exactly one tile looks selected.
     */
    private fun handleAnswerSelected(answer: String, selectedFrame: FrameLayout) {
        Log.d("QuizFragment", "=== handleAnswerSelected() appelé pour réponse : '$answer' ===")
        if (isLoading) {
            Log.w("QuizFragment", "Sélection ignorée car en cours de chargement")
            return
        }

        // The key, not the displayed wording, is what NEXT and ENVOYER pass to getRecupererID.
        selectedAnswer = answer
        Log.d("QuizFragment", "Réponse sélectionnée mise à jour : '$selectedAnswer'")

        // Réinitialiser la couleur et l'image de tous les boutons
        val parentLayout = binding.answersContainer.getChildAt(0) as LinearLayout
        // Walks rows, then frames, of the layout built by displayQuestion; the casts throw
        // ClassCastException if that structure changes.
        Log.d("QuizFragment", "Réinitialisation de tous les boutons")

        repeat(parentLayout.childCount) { i ->
            val rowLayout = parentLayout.getChildAt(i) as LinearLayout
            repeat(rowLayout.childCount) { j ->
                val frameLayout = rowLayout.getChildAt(j) as FrameLayout
                val imageButton = frameLayout.getChildAt(0) as ImageButton
                // These width and height values match the ones the tile was built with, so tile
                // sizes stay as they were.
                imageButton.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                imageButton.layoutParams.height = 160 // Hauteur en pixels
                imageButton.setImageResource(R.drawable.bouton_reponse_quiz_blanc)

                val textView = frameLayout.getChildAt(1) as TextView
                textView.setTextColor(ContextCompat.getColor(requireContext(), R.color.brown))
            }
        }

        // Mettre en évidence le bouton sélectionné
        val imageButton = selectedFrame.getChildAt(0) as ImageButton
        imageButton.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        imageButton.layoutParams.height = 160 // Hauteur en pixels
        imageButton.setImageResource(R.drawable.bouton_reponse_quiz_valide)

        val textView = selectedFrame.getChildAt(1) as TextView
        textView.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))

        Log.d("QuizFragment", "Mise en évidence du bouton terminée pour réponse : '$answer'")
    }

    /**
     * Treats null, an empty or blank string, the string "0" and the Int 0 as failure; any other
     * type, such as a Long, counts as success. For example "0" and 0 fail, while "00" and 1 pass.
     */
    private fun isErrorValue(value: Any?): Boolean {
        val isError = when (value) {
            null -> true
            is String -> value.isEmpty() || value.isBlank() || value == "0"
            is Int -> value == 0
            else -> false
        }
        Log.d("QuizFragment", "isErrorValue pour '$value' : $isError")
        return isError
    }

    /**
     * Clears the loading state before showing the dialog; the message is only logged, and the
     * dialog shows fixed strings.
     */
    private fun handleError(errorMessage: String) {
        Log.e("QuizFragment", "=== handleError() appelé avec message : $errorMessage ===")
        setLoadingState(false)
        showNetworkErrorDialog()
    }

    override fun onStop() {
        Log.d("QuizFragment", "=== onStop() appelé ===")
        coroutine?.cancel()
        super.onStop()
    }

    override fun onDestroyView() {
        Log.d("QuizFragment", "=== onDestroyView() appelé ===")
        super.onDestroyView()
        // From here any binding access throws; a coroutine that resumes later and touches views
        // fails.
        _binding = null

        // Nettoyer les références
        questionRepository = null
    }

    override fun onDestroy() {
        Log.d("QuizFragment", "=== onDestroy() appelé ===")
        super.onDestroy()

        // Nettoyer les dernières références
        _binding = null
        coroutine?.cancel()
    }
}
