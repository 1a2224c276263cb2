/*
 * Keeps app configuration in memory and derives unit settings and theme colors from it. The init
 * block observes the config resource from dataSingletonHolder. Each successful update is
 * republished through getConfigLiveData, stored in configDataMap, and its "units" document is used
 * to fill the UnitUtils.UnitMap and UnitUtils.ImperialUnitMap entries with a conversion factor and
 * a display unit name. The color getters resolve a gradient or a single color from the trainer
 * color theme first, then ConfigRepository.appConfig, then hex defaults, and parse the result with
 * Color.parseColor. Unit and BMI lookups depend on a config update having arrived first; before
 * that, the maps are null or empty.
 */
package com.seltafen.repository.util

import android.graphics.Color
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.core.ConfigRepository
import com.seltafen.repository.core.TagsRepository
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.config.BMIInfo
import com.seltafen.repository.data.config.Config
import com.seltafen.repository.toberemoved.DataSingletonHolder
import com.seltafen.repository.toberemoved.TAGS
import com.google.firebase.firestore.DocumentSnapshot

object ConfigUtils {

  /**
   * Supplies the config resource that the init block observes; it is fetched once, when this
   * object is first initialised.
   */
  private val dataSingletonHolder = DataSingletonHolder.getInstance()
  /**
   * Backing store for getConfigLiveData; it is written only with postValue, so observers receive
   * each value later on the main thread.
   */
  private val configMutableLiveData = MutableLiveData<Resource<HashMap<String, DocumentSnapshot>>>()
  /**
   * Latest successful config snapshots, keyed by the names looked up here ("units",
   * "unit_options_custom", "appConfig"). It starts empty, so getAppConfig can return only the
   * trainer theme or null until the first update.
   */
  private var configDataMap = HashMap<String, DocumentSnapshot>()

  /**
   * Default colors are hex digits without the leading '#'; COLOR_PREFIX is added just before
   * parsing, because Color.parseColor requires it.
   */
  private const val DEFAULT_WORKOUT_GRADIENT_START_COLOR = "c9ace8"
  private const val DEFAULT_WORKOUT_GRADIENT_END_COLOR = "9a4bef"
  private const val DEFAULT_WORKOUT_COLOR = "f14e3f"

  private const val DEFAULT_MEAL_GRADIENT_START_COLOR = "3dd971"
  private const val DEFAULT_MEAL_GRADIENT_END_COLOR = "2e9951"
  private const val DEFAULT_MEAL_COLOR = "27AE60"

  private const val DEFAULT_WATER_GRADIENT_START_COLOR = "01b9e6"
  private const val DEFAULT_WATER_GRADIENT_END_COLOR = "0a6cc7"
  private const val DEFAULT_WATER_COLOR = "3896D1"

  private const val DEFAULT_FIT_GRADIENT_START_COLOR = "FD8847"
  private const val DEFAULT_FIT_GRADIENT_END_COLOR = "E6BA73"
  private const val DEFAULT_FIT_COLOR = "FF9500"

  private const val DEFAULT_CARDIO_GRADIENT_START_COLOR = "e67837"
  private const val DEFAULT_CARDIO_GRADIENT_END_COLOR = "f2bb43"

  private const val DEFAULT_REST_DAY_GRADIENT_START_COLOR = "414345"
  private const val DEFAULT_REST_DAY_GRADIENT_END_COLOR = "232526"

  private const val DEFAULT_REST_WO_GRADIENT_START_COLOR = "196AC6"
  private const val DEFAULT_REST_WO_GRADIENT_END_COLOR = "45B4EE"

  private const val DEFAULT_LIVE_SESSION_GRADIENT_START_COLOR = "575D66"
  private const val DEFAULT_LIVE_SESSION_GRADIENT_END_COLOR = "363C45"

  private const val COLOR_PREFIX = "#"

  /**
   * Quantity name (for example "height") mapped to per-system entries such as "imperial" or
   * "metric", each holding "conversion" and "unit". It stays null until a successful config update
   * arrives.
   */
  private var unitsData: HashMap<String, HashMap<String, Any>>? = null
  private var customUnitsData: HashMap<String, HashMap<String, Any>>? = null
  private fun getUnitsData(): HashMap<String, HashMap<String, Any>>? = unitsData
  private fun getCustomUnitData(): HashMap<String, HashMap<String, Any>>? = customUnitsData

  // Refresh the unit maps whenever the config collection changes
  init {
    // observeForever has no lifecycle owner, so the observer stays registered for as long as the
    // holder's LiveData keeps it. LiveData requires this call on the main thread, so the first
    // access to ConfigUtils must happen there.
    dataSingletonHolder.getConfig().observeForever {
      onConfigChanged(it)
    }
  }

  /**
   * Exposes the mutable source as read-only LiveData: a Resource holding the snapshot map on
   * success, or an exception Resource on failure.
   */
  fun getConfigLiveData(): LiveData<Resource<HashMap<String, DocumentSnapshot>>> = configMutableLiveData

  /**
   * Runs for every emission of the observed config. Only a successful, non-null result replaces
   * the stored state; anything else leaves configDataMap and the unit maps as they were.
   */
  private fun onConfigChanged(resource: Resource<HashMap<String, DocumentSnapshot>>) {
    if (resource.isSuccessful && resource.data() != null) {
      configMutableLiveData.postValue(Resource(resource.data()))
      configDataMap = resource.data()

      // Generic types are erased, so as? checks only that the document data is a HashMap and gives
      // null otherwise. The inner map types are checked only when they are read, and a null here
      // makes both later calls do nothing.
      unitsData = configDataMap["units"]?.data as? HashMap<String, HashMap<String, Any>>
      customUnitsData = configDataMap["unit_options_custom"]?.data as? HashMap<String, HashMap<String, Any>>

      // Fills UnitMap for the currently selected measure, then ImperialUnitMap from the imperial
      // entries; the two calls write to different maps.
      updateUnitMap()
      createImperialMap()

    } else {
      configMutableLiveData.postValue(Resource(Exception("Config collection error")))
    }
  }

  /**
   * Fills ImperialUnitMap from each quantity's "imperial" entry, whatever measure is selected, and
   * translates the unit name through the units tag wrap when one exists.
   */
  private fun createImperialMap() {
    val data = getUnitsData()
    data?.forEach { (key, value) ->
      val conversion = getValue((value["imperial"] as HashMap<String, Any>)["conversion"])
      val unitName = (value["imperial"] as HashMap<String, Any>)["unit"] as String
      val lang = TagsRepository.getTagWrap(TAGS.UNITS.value)

      // Keys that match no ImperialUnitMap value are skipped without error.
      when (key) {
        UnitUtils.ImperialUnitMap.HEIGHT.value -> {
          UnitUtils.ImperialUnitMap.HEIGHT.conversion = conversion
          UnitUtils.ImperialUnitMap.HEIGHT.unit = lang?.valueOf(unitName) ?: unitName
        }
        UnitUtils.ImperialUnitMap.WEIGHT.value -> {
          UnitUtils.ImperialUnitMap.WEIGHT.conversion = conversion
          UnitUtils.ImperialUnitMap.WEIGHT.unit = lang?.valueOf(unitName) ?: unitName
        }
        UnitUtils.ImperialUnitMap.LENGTH.value -> {
          UnitUtils.ImperialUnitMap.LENGTH.conversion = conversion
          UnitUtils.ImperialUnitMap.LENGTH.unit = lang?.valueOf(unitName) ?: unitName
        }
        UnitUtils.ImperialUnitMap.MEAL_VOLUME.value -> {
          UnitUtils.ImperialUnitMap.MEAL_VOLUME.conversion = conversion
          UnitUtils.ImperialUnitMap.MEAL_VOLUME.unit = lang?.valueOf(unitName) ?: unitName
        }
        UnitUtils.ImperialUnitMap.MEAL_WEIGHT.value -> {
          UnitUtils.ImperialUnitMap.MEAL_WEIGHT.conversion = conversion
          UnitUtils.ImperialUnitMap.MEAL_WEIGHT.unit = lang?.valueOf(unitName) ?: unitName
        }
        UnitUtils.ImperialUnitMap.DISTANCE.value -> {
          UnitUtils.ImperialUnitMap.DISTANCE.conversion = conversion
          UnitUtils.ImperialUnitMap.DISTANCE.unit = lang?.valueOf(unitName) ?: unitName
        }
        UnitUtils.ImperialUnitMap.BLOOD_PRESSURE.value -> {
          UnitUtils.ImperialUnitMap.BLOOD_PRESSURE.conversion = conversion
          UnitUtils.ImperialUnitMap.BLOOD_PRESSURE.unit = lang?.valueOf(unitName) ?: unitName
        }
        UnitUtils.ImperialUnitMap.CHOLESTEROL.value -> {
          UnitUtils.ImperialUnitMap.CHOLESTEROL.conversion = conversion
          UnitUtils.ImperialUnitMap.CHOLESTEROL.unit = lang?.valueOf(unitName) ?: unitName
        }
      }
    }
  }

  /**
   * Applies the option named by selectedPair.second (the first element is not read) from the units
   * document's entry for firebaseUnitKey. An unknown key does nothing. A known key requires the
   * units data, the quantity and the option to exist, because the cast to a non-null HashMap
   * rejects null. The unit name is stored untranslated.
   */
  fun updateCustomUnitMap(selectedPair: Pair<String, String>, firebaseUnitKey: String) {
    val data = getUnitsData()
    when (firebaseUnitKey) {
      "height" -> {
        updateCustomUnitUnitMap(
            data?.get(firebaseUnitKey)?.get(selectedPair.second) as HashMap<String, Any>,
            UnitUtils.UnitMap.HEIGHT)
      }
      "weight" -> {
        updateCustomUnitUnitMap(
            data?.get(firebaseUnitKey)?.get(selectedPair.second) as HashMap<String, Any>,
            UnitUtils.UnitMap.WEIGHT)
      }
      "length" -> {
        updateCustomUnitUnitMap(
            data?.get(firebaseUnitKey)?.get(selectedPair.second) as HashMap<String, Any>,
            UnitUtils.UnitMap.LENGTH)
      }
      "meal_volume" -> {
        updateCustomUnitUnitMap(
            data?.get(firebaseUnitKey)?.get(selectedPair.second) as HashMap<String, Any>,
            UnitUtils.UnitMap.MEAL_VOLUME)
      }
      "meal_weight" -> {
        updateCustomUnitUnitMap(
            data?.get(firebaseUnitKey)?.get(selectedPair.second) as HashMap<String, Any>,
            UnitUtils.UnitMap.MEAL_WEIGHT)
      }
      "distance" -> {
        updateCustomUnitUnitMap(
            data?.get(firebaseUnitKey)?.get(selectedPair.second) as HashMap<String, Any>,
            UnitUtils.UnitMap.DISTANCE)
      }
      "blood_pressure" -> {
        updateCustomUnitUnitMap(
            data?.get(firebaseUnitKey)?.get(selectedPair.second) as HashMap<String, Any>,
            UnitUtils.UnitMap.BLOOD_PRESSURE)
      }
      "cholesterol" -> {
        updateCustomUnitUnitMap(
            data?.get(firebaseUnitKey)?.get(selectedPair.second) as HashMap<String, Any>,
            UnitUtils.UnitMap.CHOLESTEROL)
      }
    }
  }

  /**
   * Reads the selected measure again on every call, so calling it again re-applies each known
   * quantity for whatever measure UnitUtils reports at that moment. It does nothing while
   * unitsData is null.
   */
  fun updateUnitMap() {
    val data = getUnitsData()
    data?.forEach { (key, value) ->
      when (key) {
        UnitUtils.UnitMap.HEIGHT.value -> {
          setUnitMap(UnitUtils.UnitMap.HEIGHT, value)
        }
        UnitUtils.UnitMap.WEIGHT.value -> {
          setUnitMap(UnitUtils.UnitMap.WEIGHT, value)
        }
        UnitUtils.UnitMap.LENGTH.value -> {
          setUnitMap(UnitUtils.UnitMap.LENGTH, value)
        }
        UnitUtils.UnitMap.MEAL_VOLUME.value -> {
          setUnitMap(UnitUtils.UnitMap.MEAL_VOLUME, value)
        }
        UnitUtils.UnitMap.MEAL_WEIGHT.value -> {
          setUnitMap(UnitUtils.UnitMap.MEAL_WEIGHT, value)
        }
        UnitUtils.UnitMap.DISTANCE.value -> {
          setUnitMap(UnitUtils.UnitMap.DISTANCE, value)
        }
        UnitUtils.UnitMap.BLOOD_PRESSURE.value -> {
          setUnitMap(UnitUtils.UnitMap.BLOOD_PRESSURE, value)
        }
        UnitUtils.UnitMap.CHOLESTEROL.value -> {
          setUnitMap(UnitUtils.UnitMap.CHOLESTEROL, value)
        }
      }
    }
  }

  /**
   * IMPERIAL, IMPERIAL_US and METRIC map to the document keys "imperial", "imperial_us" and
   * "metric". Any other selection is treated as a custom choice stored per quantity on the current
   * user.
   */
  private fun setUnitMap(unitMap: UnitUtils.UnitMap, unitModel: HashMap<String, Any>) {
    val selectedUnitMeasure = UnitUtils.getSelectedUnitMeasure()
    if (selectedUnitMeasure == UnitMeasure.IMPERIAL.value) {
      updateStandardUnitMap(unitModel, unitMap, "imperial")
    } else if (selectedUnitMeasure == UnitMeasure.IMPERIAL_US.value) {
      updateStandardUnitMap(unitModel, unitMap, "imperial_us")
    } else if (selectedUnitMeasure == UnitMeasure.METRIC.value) {
      updateStandardUnitMap(unitModel, unitMap, "metric")
    } else {
      checkAndUpdateCustomUnitMap(unitModel, unitMap)
    }
  }

  /**
   * Uses the user's unitDetails entry for this quantity as the option key. For example,
   * unitDetails["height"] = "opt" applies unitModel["opt"]. With no user or no saved choice the
   * key is null, the lookup gives null, and the map entry keeps its old values.
   */
  private fun checkAndUpdateCustomUnitMap(unitModel: HashMap<String, Any>, unitMap: UnitUtils.UnitMap) {
    if (unitModel[(UserRepository.getCurrentUser()?.user?.unitDetails?.get(unitMap.value))] != null) {
      updateCustomUnitUnitMap(
          unitModel[(UserRepository.getCurrentUser()?.user?.unitDetails?.get(
              unitMap.value))] as HashMap<String, Any>, unitMap)
    }
  }

  /**
   * Custom options store the unit name as it is; unlike updateStandardUnitMap, there is no tag
   * translation here.
   */
  private fun updateCustomUnitUnitMap(value: HashMap<String, Any>, unitMap: UnitUtils.UnitMap) {
    unitMap.conversion = getValue(value["conversion"])
    unitMap.unit = value["unit"] as String
  }

  /**
   * Requires unitModel[unitSystem] to be a map with a numeric "conversion" and a String "unit";
   * otherwise the casts or getValue throw.
   */
  private fun updateStandardUnitMap(
      unitModel: HashMap<String, Any>,
      unitMap: UnitUtils.UnitMap,
      unitSystem: String
  ) {
    val lang = TagsRepository.getTagWrap(TAGS.UNITS.value)

    val conversion = getValue((unitModel[unitSystem] as HashMap<String, Any>)["conversion"])
    var unitName = (unitModel[unitSystem] as HashMap<String, Any>)["unit"] as String

    unitMap.conversion = conversion
    // Falls back to the raw unit name when no units tag wrap is available or when valueOf returns
    // null.
    unitMap.unit = lang?.valueOf(unitName)?: unitName
  }

  /**
   * Firestore returns whole numbers as Long and fractional ones as Double, so both are accepted.
   * For example, 2 becomes 2.0f and 0.5 becomes 0.5f. Null, a String or any other type throws
   * IllegalArgumentException.
   */
  private fun getValue(conversion: Any?): Float {
    return when {
      conversion is Long -> {
        conversion.toFloat()
      }
      conversion is Double -> {
        conversion.toFloat()
      }
      else -> throw IllegalArgumentException("Unsupported data type of conversion")
    }
  }

  /**
   * Returns exactly two ints, [start, end]. A trainer gradient for "wo" wins over the app config
   * one. Inside the chosen gradient, each end falls back to its own default when null or empty, so
   * a gradient with only an end color set yields [default start, that end].
   */
  fun getWorkoutColors(): IntArray {

    val colors = ArrayList<Int>()

    (TrainerRepository.trainer?.trainer?.colorTheme?.gradient?.get("wo")
        ?: ConfigRepository.appConfig?.getGradientColor("wo"))?.let {

      // Color.parseColor throws IllegalArgumentException if a configured value, once prefixed, is
      // not a valid color string.
      colors.add(
          Color.parseColor(
              if (it.startColor.isNullOrEmpty()) COLOR_PREFIX + DEFAULT_WORKOUT_GRADIENT_START_COLOR else COLOR_PREFIX + it.startColor
          )
      )
      colors.add(
          Color.parseColor(
              if (it.endColor.isNullOrEmpty()) COLOR_PREFIX + DEFAULT_WORKOUT_GRADIENT_END_COLOR else COLOR_PREFIX + it.endColor
          )
      )

    } ?: run {
      colors.add(Color.parseColor(COLOR_PREFIX + DEFAULT_WORKOUT_GRADIENT_START_COLOR))
      colors.add(Color.parseColor(COLOR_PREFIX + DEFAULT_WORKOUT_GRADIENT_END_COLOR))
    }

    return colors.toIntArray()
  }

  /**
   * A non-null configured value is used with only the prefix added; the default applies only when
   * both the trainer and app config values are null.
   */
  fun getWorkoutColor(): Int =

      (TrainerRepository.trainer?.trainer?.colorTheme?.colors?.workout
          ?: ConfigRepository.appConfig?.workoutColor)?.let { Color.parseColor(COLOR_PREFIX + it) }
          ?: Color.parseColor(COLOR_PREFIX + DEFAULT_WORKOUT_COLOR)

  /**
   * Same resolution as getWorkoutColors, using the "ml" gradient key and the meal defaults.
   */
  fun getMealColors(): IntArray {

    val colors = ArrayList<Int>()

    (TrainerRepository.trainer?.trainer?.colorTheme?.gradient?.get("ml")
        ?: ConfigRepository.appConfig?.getGradientColor("ml"))?.let {

      colors.add(
          Color.parseColor(
              if (it.startColor.isNullOrEmpty()) COLOR_PREFIX + DEFAULT_MEAL_GRADIENT_START_COLOR else COLOR_PREFIX + it.startColor
          )
      )
      colors.add(
          Color.parseColor(
              if (it.endColor.isNullOrEmpty()) COLOR_PREFIX + DEFAULT_MEAL_GRADIENT_END_COLOR else COLOR_PREFIX + it.endColor
          )
      )

    } ?: run {
      colors.add(Color.parseColor(COLOR_PREFIX + DEFAULT_MEAL_GRADIENT_START_COLOR))
      colors.add(Color.parseColor(COLOR_PREFIX + DEFAULT_MEAL_GRADIENT_END_COLOR))
    }
    return colors.toIntArray()
  }

  /**
   * Same order as getWorkoutColor: trainer meal color, then the app config mealColor, then the
   * default.
   */
  fun getMealColor(): Int =

      (TrainerRepository.trainer?.trainer?.colorTheme?.colors?.meal
          ?: ConfigRepository.appConfig?.mealColor)?.let { Color.parseColor(COLOR_PREFIX + it) }
          ?: Color.parseColor(COLOR_PREFIX + DEFAULT_MEAL_COLOR)

  /**
   * Same resolution as getWorkoutColors, using the "water" gradient key and the water defaults.
   */
  fun getWaterColors(): IntArray {

    val colors = ArrayList<Int>()

    (TrainerRepository.trainer?.trainer?.colorTheme?.gradient?.get("water")
        ?: ConfigRepository.appConfig?.getGradientColor("water"))?.let {

      colors.add(
          Color.parseColor(
              if (it.startColor.isNullOrEmpty()) COLOR_PREFIX + DEFAULT_WATER_GRADIENT_START_COLOR else COLOR_PREFIX + it.startColor
          )
      )
      colors.add(
          Color.parseColor(
              if (it.endColor.isNullOrEmpty()) COLOR_PREFIX + DEFAULT_WATER_GRADIENT_END_COLOR else COLOR_PREFIX + it.endColor
          )
      )

    } ?: run {
      colors.add(Color.parseColor(COLOR_PREFIX + DEFAULT_WATER_GRADIENT_START_COLOR))
      colors.add(Color.parseColor(COLOR_PREFIX + DEFAULT_WATER_GRADIENT_END_COLOR))
    }
    return colors.toIntArray()
  }

  /**
   * Same order as getWorkoutColor: trainer water color, then the app config waterColor, then the
   * default.
   */
  fun getWaterColor(): Int =

      (TrainerRepository.trainer?.trainer?.colorTheme?.colors?.water
          ?: ConfigRepository.appConfig?.waterColor)?.let { Color.parseColor(COLOR_PREFIX + it) }
          ?: Color.parseColor(COLOR_PREFIX + DEFAULT_WATER_COLOR)

  /**
   * Same resolution as getWorkoutColors, using the "healthKit" gradient key and the fit defaults.
   */
  fun getGoogleFitColors(): IntArray {

    val colors = ArrayList<Int>()

    (TrainerRepository.trainer?.trainer?.colorTheme?.gradient?.get("healthKit")
        ?: ConfigRepository.appConfig?.getGradientColor("healthKit"))?.let {

      colors.add(
          Color.parseColor(
              if (it.startColor.isNullOrEmpty()) COLOR_PREFIX + DEFAULT_FIT_GRADIENT_START_COLOR else COLOR_PREFIX + it.startColor
          )
      )
      colors.add(
          Color.parseColor(
              if (it.endColor.isNullOrEmpty()) COLOR_PREFIX + DEFAULT_FIT_GRADIENT_END_COLOR else COLOR_PREFIX + it.endColor
          )
      )

    } ?: run {
      colors.add(Color.parseColor(COLOR_PREFIX + DEFAULT_FIT_GRADIENT_START_COLOR))
      colors.add(Color.parseColor(COLOR_PREFIX + DEFAULT_FIT_GRADIENT_END_COLOR))
    }
    return colors.toIntArray()
  }

  /**
   * Trainer healthKit color, then the app config healthKitColor, then DEFAULT_FIT_COLOR.
   */
  fun getGoogleFitColor(): Int =

      (TrainerRepository.trainer?.trainer?.colorTheme?.colors?.healthKit
          ?: ConfigRepository.appConfig?.healthKitColor)?.let {
            Color.parseColor(
                COLOR_PREFIX + it
            )
          }
          ?: Color.parseColor(
              COLOR_PREFIX + DEFAULT_FIT_COLOR
          )

  /**
   * Returns color strings rather than parsed ints, read only through getAppConfig. The list is
   * empty when getAppConfig is null. Only null ends fall back to the literal defaults; an empty
   * string yields "#".
   */
  fun getComparisonColors(): List<String> {

    val colors = arrayListOf<String>()

    ConfigUtils.getAppConfig()?.let {
      colors.add(if (it.gradient?.get("comparison")?.startColor == null) "#ffbf00" else "#" + it.gradient?.get("comparison")?.startColor)
      colors.add(if (it.gradient?.get("comparison")?.endColor == null) "#ffa700" else "#" + it.gradient?.get("comparison")?.endColor)
    }

    return colors
  }

  /**
   * Same resolution as getWorkoutColors, using the "cardio" gradient key and the cardio defaults.
   */
  fun getCardioColors(): IntArray {

    val colors = ArrayList<Int>()

    (TrainerRepository.trainer?.trainer?.colorTheme?.gradient?.get("cardio")
        ?: ConfigRepository.appConfig?.getGradientColor("cardio"))?.let {
          colors.add(
              Color.parseColor(
                  if (it.startColor.isNullOrEmpty()) COLOR_PREFIX + DEFAULT_CARDIO_GRADIENT_START_COLOR else COLOR_PREFIX + it.startColor
              )
          )
          colors.add(
              Color.parseColor(
                  if (it.endColor.isNullOrEmpty()) COLOR_PREFIX + DEFAULT_CARDIO_GRADIENT_END_COLOR else COLOR_PREFIX + it.endColor
              )
          )
        } ?: run {
      colors.add(Color.parseColor(COLOR_PREFIX + DEFAULT_CARDIO_GRADIENT_START_COLOR))
      colors.add(Color.parseColor(COLOR_PREFIX + DEFAULT_CARDIO_GRADIENT_END_COLOR))
    }
    return colors.toIntArray()
  }

  /**
   * Same resolution as getWorkoutColors, using the "rest_day" gradient key and the rest day
   * defaults.
   */
  fun getRestDayColors(): IntArray {

    val colors = ArrayList<Int>()

    (TrainerRepository.trainer?.trainer?.colorTheme?.gradient?.get("rest_day")
        ?: ConfigRepository.appConfig?.getGradientColor("rest_day"))?.let {
          colors.add(
              Color.parseColor(
                  if (it.startColor.isNullOrEmpty()) COLOR_PREFIX + DEFAULT_REST_DAY_GRADIENT_START_COLOR else COLOR_PREFIX + it.startColor
              )
          )
          colors.add(
              Color.parseColor(
                  if (it.endColor.isNullOrEmpty()) COLOR_PREFIX + DEFAULT_REST_DAY_GRADIENT_END_COLOR else COLOR_PREFIX + it.endColor
              )
          )
        } ?: run {
      colors.add(Color.parseColor(COLOR_PREFIX + DEFAULT_REST_DAY_GRADIENT_START_COLOR))
      colors.add(Color.parseColor(COLOR_PREFIX + DEFAULT_REST_DAY_GRADIENT_END_COLOR))
    }
    return colors.toIntArray()
  }

  /**
   * Same resolution as getWorkoutColors, using the "rest_wo" gradient key and the rest workout
   * defaults.
   */
  fun getRestWOColors(): IntArray {

    val colors = ArrayList<Int>()

    (TrainerRepository.trainer?.trainer?.colorTheme?.gradient?.get("rest_wo")
        ?: ConfigRepository.appConfig?.getGradientColor("rest_wo"))?.let {
          colors.add(
              Color.parseColor(
                  if (it.startColor.isNullOrEmpty()) COLOR_PREFIX + DEFAULT_REST_WO_GRADIENT_START_COLOR else COLOR_PREFIX + it.startColor
              )
          )
          colors.add(
              Color.parseColor(
                  if (it.endColor.isNullOrEmpty()) COLOR_PREFIX + DEFAULT_REST_WO_GRADIENT_END_COLOR else COLOR_PREFIX + it.endColor
              )
          )
        } ?: run {
      colors.add(Color.parseColor(COLOR_PREFIX + DEFAULT_REST_WO_GRADIENT_START_COLOR))
      colors.add(Color.parseColor(COLOR_PREFIX + DEFAULT_REST_WO_GRADIENT_END_COLOR))
    }
    return colors.toIntArray()
  }

  /**
   * Returns start and end colors resolved in the same trainer, then app config, then default order
   * as the other gradient getters, using the "live_session" key.
   */
  fun getLiveSessionColors(): IntArray {

    val colors = ArrayList<Int>()

    ConfigUtils.getAppConfig()?.let {

      colors.add(
          Color.parseColor(
              if (it.gradient?.get("live_session")?.startColor == null) COLOR_PREFIX + DEFAULT_LIVE_SESSION_GRADIENT_START_COLOR else COLOR_PREFIX + it.gradient?.get(
                  "live_session"
              )?.startColor
          )
      )

      colors.add(
          Color.parseColor(
              if (it.gradient?.get("live_session")?.endColor == null) COLOR_PREFIX + DEFAULT_LIVE_SESSION_GRADIENT_END_COLOR else COLOR_PREFIX + it.gradient?.get(
                  "live_session"
              )?.endColor
          )
      )
    }

    colors.clear()
    (TrainerRepository.trainer?.trainer?.colorTheme?.gradient?.get("live_session")
        ?: ConfigRepository.appConfig?.getGradientColor("live_session"))?.let {

      // An empty or null start color in the chosen gradient falls back to the live session default
      // start color.
      colors.add(
          Color.parseColor(
              if (it.startColor.isNullOrEmpty()) COLOR_PREFIX + DEFAULT_LIVE_SESSION_GRADIENT_START_COLOR else COLOR_PREFIX + it.startColor
          )
      )
      colors.add(
          Color.parseColor(
              if (it.endColor.isNullOrEmpty()) COLOR_PREFIX + DEFAULT_LIVE_SESSION_GRADIENT_END_COLOR else COLOR_PREFIX + it.endColor
          )
      )

    } ?: run {
      colors.add(Color.parseColor(COLOR_PREFIX + DEFAULT_LIVE_SESSION_GRADIENT_START_COLOR))
      colors.add(Color.parseColor(COLOR_PREFIX + DEFAULT_LIVE_SESSION_GRADIENT_END_COLOR))
    }

    return colors.toIntArray()
  }

  /**
   * Reads only getAppConfig, with no separate ConfigRepository fallback, and returns an empty
   * array when it is null. Only null ends use the literal defaults.
   */
  fun getMeasurementColors(): IntArray {

    val colors = ArrayList<Int>()

    ConfigUtils.getAppConfig()?.let {

      colors.add(
          Color.parseColor(
              if (it.gradient?.get("measurement")?.startColor == null) "#9DA6E0" else "#" + it.gradient?.get(
                  "measurement"
              )?.startColor
          )
      )
      colors.add(
          Color.parseColor(
              if (it.gradient?.get("measurement")?.endColor == null) "#5464BF" else "#" + it.gradient?.get(
                  "measurement"
              )?.endColor
          )
      )
    }

    return colors.toIntArray()
  }

  /**
   * Uses the same two literal defaults as getMeasurementColors, in swapped order, under the
   * "progress_graph" key. The array is empty when getAppConfig is null.
   */
  fun getProgressionMeasurementColors(): IntArray {

    val colors = ArrayList<Int>()

    ConfigUtils.getAppConfig()?.let {

      colors.add(
          Color.parseColor(
              if (it.gradient?.get("progress_graph")?.startColor == null) "#5464BF" else "#" + it.gradient?.get(
                  "progress_graph"
              )?.startColor
          )
      )
      colors.add(
          Color.parseColor(
              if (it.gradient?.get("progress_graph")?.endColor == null) "#9DA6E0" else "#" + it.gradient?.get(
                  "progress_graph"
              )?.endColor
          )
      )
    }

    return colors.toIntArray()
  }

  /**
   * Resolves the "progress_graph_exercise" gradient from getAppConfig. The array is empty without
   * a config, and null ends use the literal defaults.
   */
  fun getProgressionExerciseColors(): IntArray {

    val colors = ArrayList<Int>()

    ConfigUtils.getAppConfig()?.let {

      colors.add(
          Color.parseColor(
              if (it.gradient?.get("progress_graph_exercise")?.startColor == null) "#FC6371" else "#" + it.gradient?.get(
                  "progress_graph_exercise"
              )?.startColor
          )
      )
      colors.add(
          Color.parseColor(
              if (it.gradient?.get("progress_graph_exercise")?.endColor == null) "#FFC072" else "#" + it.gradient?.get(
                  "progress_graph_exercise"
              )?.endColor
          )
      )
    }

    return colors.toIntArray()
  }

  /**
   * A trainer theme with a null bmi falls back to the "appConfig" document's list. The result is
   * null before any config has arrived or when neither source has one.
   */
  fun getBMIConfigList(): List<BMIInfo>? = getAppConfig()?.bmi
    ?: configDataMap["appConfig"]?.toObject(Config::class.java)?.bmi

  /**
   * Unlike the other color getters, a value that fails to parse yields null instead of throwing,
   * as does a missing config or color.
   */
  fun getNotificationColor(): Int? = getAppConfig()?.colors?.notificationColor?.let {
    try {
      Color.parseColor(COLOR_PREFIX + it)
    } catch (e: Exception) {
      null
    }
  }

  /**
   * When the trainer has a color theme, that whole Config replaces the "appConfig" document, so
   * its missing fields are not filled from the document. Each call without a theme converts the
   * stored snapshot again with toObject.
   */
  private fun getAppConfig(): Config? {
    return TrainerRepository.trainer?.trainer?.colorTheme ?: configDataMap["appConfig"]?.toObject(
        Config::class.java
    )
  }
}
