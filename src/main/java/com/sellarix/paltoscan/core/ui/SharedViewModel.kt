/*
 * Passes values between the screens of one activity; each property stays null until a screen sets
 * it, and it keeps its value across navigation.
 */
package com.sellarix.paltoscan.core.ui

import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import com.sellarix.paltoscan.data.local.entity.History
import com.sellarix.paltoscan.domain.model.RecognitionResult

/**
 * Estado compartido entre pantallas, con el alcance de la actividad.
 */
class SharedViewModel : ViewModel() {
    /** The history entry the user opened last. */
    var selectedHistoryItem: History? = null

    /** Left by the recognition screens for the result screen. */
    var recognitionResult: RecognitionResult? = null
    /**
     * Photo that ResultFragment reads together with recognitionResult, then shows and saves; may
     * stay null.
     */
    var capturedBitmap: Bitmap? = null
}
