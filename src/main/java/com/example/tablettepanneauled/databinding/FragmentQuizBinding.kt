/*
 * Looks up every view of the quiz layout once, when the binding is built, and exposes each as a
 * typed property; the fragment reaches its widgets through these fields.
 */
package com.example.tablettepanneauled.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import com.example.tablettepanneauled.R

/**
 * Écrit à la main comme le view binding le générerait depuis res/layout/fragment_quiz.xml.
 */
class FragmentQuizBinding private constructor(val root: FrameLayout) {
    /**
     * Each lookup runs in the constructor; a missing id would put a null into a non-null property
     * and fail immediately.
     */
    val welcomeScreen: LinearLayout = root.findViewById(R.id.welcome_screen)
    val btnCommencer: Button = root.findViewById(R.id.btn_commencer)
    val questionScreen: LinearLayout = root.findViewById(R.id.question_screen)
    val questionNumber: TextView = root.findViewById(R.id.question_number)
    val question: TextView = root.findViewById(R.id.question)
    val answersContainer: LinearLayout = root.findViewById(R.id.answers_container)
    val next: ImageButton = root.findViewById(R.id.next)
    val nextText: TextView = root.findViewById(R.id.next_text)
    val envoyer: ImageButton = root.findViewById(R.id.envoyer)
    val envoyerText: TextView = root.findViewById(R.id.envoyer_text)
    val scanOverlayLayout: FrameLayout = root.findViewById(R.id.scan_overlay_layout)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentQuizBinding {
            // Inflating with attachToRoot false still uses parent for layout parameters. The view
            // is then added by hand only when attachToParent is true, and the cast requires the
            // layout's root to be a FrameLayout.
            val root: View = inflater.inflate(R.layout.fragment_quiz, parent, false)
            if (attachToParent) parent?.addView(root)
            return FragmentQuizBinding(root as FrameLayout)
        }
    }
}
