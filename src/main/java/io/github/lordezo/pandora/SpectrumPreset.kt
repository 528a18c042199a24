package io.github.lordezo.pandora

object SpectrumPreset {
    // Nombre de barres, toutes espacées de façon uniforme en échelle log.
    const val bands = 32
    // Seuil de grave + gain d'affichage.
    const val bassLow = 40.0
    /**
     * Bands centred at or below this also get the gain.
     */
    const val bassHigh = 160.0
    /**
     * Multiplies RMS, about +4.6 dB.
     */
    const val gain = 1.7
    // Attaque : réaction rapide aux transitoires.
    const val attack = 0.02
    // Release : décroissance plus lente — les barres retombent doucement.
    const val release = 0.20
}
