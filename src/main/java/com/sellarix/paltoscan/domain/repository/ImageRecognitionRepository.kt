package com.sellarix.paltoscan.domain.repository

/**
 * Repositorio del reconocimiento de imágenes. No model ships with this code, so it has no members.
 */
interface ImageRecognitionRepository
