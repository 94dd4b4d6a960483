/*
 * Reads the bank's list only once, so build it after retrieveQuestions finishes.
 */
package com.example.tablettepanneauled.data

class QuestionRepository(questionBank: QuestionBank) {
    val questions: List<Question> = questionBank.questions
}
