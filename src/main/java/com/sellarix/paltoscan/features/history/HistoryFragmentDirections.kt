/*
 * Supplies navigation directions for the five actions leaving the history screen. Each factory
 * wraps one action id in ActionOnlyNavDirections, which carries no arguments; the private
 * constructor leaves the companion functions as the only way in.
 */
package com.sellarix.paltoscan.features.history

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.sellarix.paltoscan.R

class HistoryFragmentDirections private constructor() {
  companion object {
    fun actionHistoryFragmentToFragmentAlertDialog(): NavDirections =
        ActionOnlyNavDirections(R.id.action_historyFragment_to_fragmentAlertDialog)

    fun actionHistoryFragmentToRecognitionFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_historyFragment_to_recognitionFragment)

    fun actionHistoryFragmentToFragmentCamera(): NavDirections =
        ActionOnlyNavDirections(R.id.action_historyFragment_to_fragmentCamera)

    fun actionHistoryFragmentToRecognitionMain(): NavDirections =
        ActionOnlyNavDirections(R.id.action_historyFragment_to_recognitionMain)

    /**
     * navigateToHistoryDisease uses this action id directly with a Bundle, since these directions
     * carry none.
     */
    fun actionHistoryFragmentToDiseaseInfoFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_historyFragment_to_diseaseInfoFragment)
  }
}
