package com.sellarix.paltoscan.domain.usecase

import com.sellarix.paltoscan.domain.repository.ImageRecognitionRepository
import javax.inject.Inject

/**
 * Caso de uso de clasificación; holds the repository it is given.
 */
class ClassifyImageUseCase @Inject constructor(
    private val imageRecognitionRepository: ImageRecognitionRepository
)
