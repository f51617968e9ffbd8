package com.sellarix.paltoscan

import androidx.appcompat.app.AppCompatActivity

/**
 * Única actividad: aloja el NavHostFragment del grafo de navegación, que abre el historial.
 */
class MainActivity : AppCompatActivity(R.layout.activity_main)
