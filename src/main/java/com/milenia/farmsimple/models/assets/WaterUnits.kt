/*
 * Lists the water volume units a licence can be measured in, with display names, short symbols and
 * conversion between any two units. Other code stores units as ordinals, so the order of the
 * constants fixes what each stored integer means. convertValue chooses a factor by source unit and
 * then by target unit, and treats KiloLitres and CubicMetres as equal.
 */
package com.milenia.farmsimple.models.assets

enum class WaterUnits {
    Litres, KiloLitres, Megalitres, CubicMetres, Gallons, CubicFeet, CubicYards;
    
    companion object {
        private val map = WaterUnits.values()
        
        /**
         * Indexes directly by ordinal and throws for an out-of-range value, whereas valueOf
         * returns null for the same input.
         */
        fun fromInt(type: Int) = map[type]
        
        fun valueOf(value: Int): WaterUnits? {
            for (waterSource in WaterUnits.values()) {
                if (waterSource.ordinal == value) {
                    return waterSource
                }
            }
            return null
        }
    }
    
    /**
     * Display labels; shortString below uses a Unicode superscript three for the cubic units.
     */
    fun string(): String {
        return when (this) {
            Litres -> "Litres"
            KiloLitres -> "Kilolitres"
            Megalitres -> "Megalitres"
            CubicMetres -> "Cubic Metres"
            Gallons -> "Gallons"
            CubicFeet -> "Cubic Feet"
            CubicYards -> "Cubic Yards"
        }
    }
    
    fun shortString(): String {
        return when (this) {
            Litres -> "L"
            KiloLitres -> "KL"
            Megalitres -> "ML"
            CubicMetres -> "m\u00b3"
            Gallons -> "gal"
            CubicFeet -> "ft\u00b3"
            CubicYards -> "yd\u00b3"
        }
    }
    
    /**
     * Same-unit pairs and power-of-ten divisions return early; every other pair yields a factor
     * that is multiplied by value. For example, 3.0 Megalitres to Gallons gives 3.0 × 264172.0524
     * = 792516.1572, and 500000.0 Litres to Megalitres returns 0.5.
     */
    fun convertValue(value: Double, toUnits: WaterUnits): Double {
        
        // Zero is zero in every unit, so the lookup is skipped.
        if (value == 0.0)
            return 0.0
        
        // to convert - just multiply the from value by the target multiple
        val multiple = when (this) {
            Litres -> { // from Litres
                when (toUnits) {
                    WaterUnits.Litres -> return value
                    // These branches divide instead of supplying a factor, so they return
                    // directly.
                    KiloLitres, CubicMetres -> return (value / 1_000)
                    Megalitres -> return (value / 1_000_000)
                    Gallons -> 0.2641720524
                    CubicFeet -> 0.0353146667
                    CubicYards -> 0.0013079506
                }
            }
            
            // KiloLitres and CubicMetres share one branch because a cubic metre is one kilolitre,
            // so converting between them returns value unchanged.
            KiloLitres, CubicMetres -> { // from KL or CubicMetres
                when (toUnits) {
                    WaterUnits.Litres -> 1_000.0
                    KiloLitres, CubicMetres -> return value
                    Megalitres -> return (value / 1_000)
                    Gallons -> 264.1720524
                    CubicFeet -> 35.3146667
                    CubicYards -> 1.3079506
                }
            }
            
            Megalitres -> { // from ML
                when (toUnits) {
                    WaterUnits.Litres -> 1_000_000.0
                    KiloLitres, CubicMetres -> 1_000.0
                    Megalitres -> return value
                    Gallons -> 264_172.0524
                    CubicFeet -> 35_314.6667
                    CubicYards -> 1307.9506
                }
            }
            
            Gallons -> { // from gallons
                when (toUnits) {
                    WaterUnits.Litres -> 3.7854118
                    KiloLitres, CubicMetres -> 0.0037854118
                    Megalitres -> 0.0000037854118
                    Gallons -> return value
                    CubicFeet -> 0.1336806
                    CubicYards -> 0.0049511
                }
            }
            
            CubicFeet -> { // from CubicFeet
                when (toUnits) {
                    WaterUnits.Litres -> 28.3168466
                    KiloLitres, CubicMetres -> 0.0283168466
                    Megalitres -> 0.0000283168466
                    Gallons -> 7.4805195
                    CubicFeet -> return value
                    CubicYards -> 0.037037
                }
            }
            
            CubicYards -> { // from CubicYard
                when (toUnits) {
                    WaterUnits.Litres -> 764.5549
                    KiloLitres, CubicMetres -> 0.7645549
                    Megalitres -> 0.0007645549
                    Gallons -> 201.974026
                    CubicFeet -> 27.0
                    CubicYards -> return value
                }
            }
        }
        
        return value * multiple
    }
    
}
