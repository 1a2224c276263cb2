package com.seltafen.fitness.modules.profile.models

/**
 * The user's profile as shown in the questionnaire header, with display-ready texts.
 */
class UserProfile {
    var name: String = ""
    var image: String = ""
    var imageData: String = ""
    var age: String = ""
    var gender: String = ""
    var height: String = ""
    var heightNotation: String = ""
    var weight: String = ""
    var weightNotation: String = ""
    var bmiValue: String? = null
    var bmiResult: String? = null
    var bmiIndicatorColor: String? = null
}
