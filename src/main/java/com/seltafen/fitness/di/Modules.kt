/*
 * Declares the Koin dependency graph as four modules, gathered in all. The storage and API modules
 * hold singletons that are created once per Koin start. The use-case module builds a fresh use
 * case for each request. The view-model module registers view models that are scoped to their
 * owners. Constructor arguments written as get() are filled by type from these definitions, so
 * each injected type needs exactly one matching definition somewhere in all.
 */
package com.seltafen.fitness.di

import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.seltafen.fitness.explore.viewmodel.PreferredDayViewModel
import com.seltafen.fitness.modules.checkin.useCase.DeleteMeasurementsUseCase
import com.seltafen.fitness.modules.checkin.useCase.UploadCheckInUseCase
import com.seltafen.fitness.modules.checkin.useCase.UploadMeasurementsUseCase
import com.seltafen.fitness.modules.home.userCases.AddWaterUseCase
import com.seltafen.fitness.modules.home.userCases.InitialWaterUpdateUseCase
import com.seltafen.fitness.modules.home.userCases.RemoveWaterUseCase
import com.seltafen.fitness.modules.home.userCases.UpdateDefaultVolumeUseCase
import com.seltafen.fitness.modules.home.userCases.UpdateWaterTotalUseCase
import com.seltafen.fitness.modules.home.viewmodel.HomeActivityViewModel
import com.seltafen.fitness.modules.profile.onboarding.useCases.GetTagsConfigUseCase
import com.seltafen.fitness.modules.profile.onboarding.useCases.UpdateOnBoardingBmrUseCase
import com.seltafen.fitness.modules.profile.onboarding.useCases.UpdateOnBoardingUseCase
import com.seltafen.fitness.modules.profile.onboarding.useCases.UpdateOnboardingComplete
import com.seltafen.fitness.modules.profile.onboarding.useCases.UpdatePlanDateUseCase
import com.seltafen.fitness.modules.profile.onboarding.useCases.UpdateProfileUseCase
import com.seltafen.fitness.modules.profile.useCases.UnitSettingUseCase
import com.seltafen.fitness.modules.profile.useCases.UploadProfileUseCase
import com.seltafen.fitness.nutrition.vms.FoodDetailViewModel
import com.seltafen.fitness.nutrition.vms.MealPlanViewModel
import com.seltafen.fitness.ui.checkin.useCases.UploadCheckInImagesUseCase
import com.seltafen.fitness.ui.core.BaseViewModel
import com.seltafen.repository.api.AccountApi
import com.seltafen.repository.api.ApiClient
import com.seltafen.repository.api.FDCApi
import com.seltafen.repository.api.FitbuddVimeoApi
import com.seltafen.repository.api.HomeApi
import com.seltafen.repository.api.SearchApi
import com.seltafen.repository.api.VideoCallApi
import com.seltafen.repository.api.VimeoApi
import com.seltafen.repository.api.repository.HomeExploreRepository
import com.seltafen.repository.api.repository.HubSpotRepository
import com.seltafen.repository.api.repository.LoginRepository
import com.seltafen.repository.api.repository.PaymentRepository
import com.seltafen.repository.api.repository.ScheduleRepository
import com.seltafen.repository.api.repository.VideoCallRepository
import com.seltafen.repository.core.CheckInRepository
import com.seltafen.repository.db.FitnessDB
import com.seltafen.repository.prefs.AppPreference
import com.google.firebase.firestore.FirebaseFirestore
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * The Koin modules App starts with: storage, Firestore, the backend APIs, the use cases and every
 * view model.
 */
object Modules {

    /**
     * Single definitions: each object is created on first request and then shared by every
     * injector for the life of the Koin application.
     */
    private val storageModule = module {
        // Built from the application context, so the preferences are the app's default file and
        // not tied to any activity.
        single<SharedPreferences> { PreferenceManager.getDefaultSharedPreferences(androidContext()) }
        // get() resolves the SharedPreferences singleton above; order inside a module doesn't
        // matter, because resolution happens at first request.
        single { AppPreference(get()) }
        single { FirebaseFirestore.getInstance() }
        // The database is built once; the three DAO singletons below each fetch it by type and ask
        // it for their DAO.
        single { FitnessDB.build(androidContext()) }
        single { get<FitnessDB>().dwWorkoutDao() }
        single { get<FitnessDB>().dwExerciseDao() }
        single { get<FitnessDB>().dwWorkoutExerciseCrossRefDao() }
        // Registers CheckInRepository as it stands, without a constructor call, so it can be
        // injected like the other singletons.
        single { CheckInRepository }
    }

    /**
     * Each API type gets one instance from ApiClient.create, made on first injection and reused
     * afterwards.
     */
    private val apiModule = module {
        // create takes no arguments, so the type argument alone decides which API is built.
        single { ApiClient.create<AccountApi>() }
        single { ApiClient.create<FDCApi>() }
        single { ApiClient.create<FitbuddVimeoApi>() }
        single { ApiClient.create<HomeApi>() }
        single { ApiClient.create<SearchApi>() }
        single { ApiClient.create<VideoCallApi>() }
        single { ApiClient.create<VimeoApi>() }
        // The repository types are obtained through ApiClient.create as well, one singleton per
        // type.
        single { ApiClient.create<HomeExploreRepository>() }
        single { ApiClient.create<HubSpotRepository>() }
        single { ApiClient.create<LoginRepository>() }
        single { ApiClient.create<PaymentRepository>() }
        single { ApiClient.create<ScheduleRepository>() }
        single { ApiClient.create<VideoCallRepository>() }
    }

    /**
     * Factory definitions: every request for a use case returns a new instance, so no instance is
     * shared between the view models that receive them.
     */
    private val useCaseModule = module {
        // Use cases built without arguments take nothing from Koin at construction.
        factory { GetTagsConfigUseCase() }
        factory { UpdateOnBoardingUseCase() }
        factory { UpdateOnBoardingBmrUseCase() }
        factory { UpdateOnboardingComplete() }
        factory { UpdatePlanDateUseCase() }
        factory { UpdateProfileUseCase() }
        factory { UploadCheckInUseCase() }
        factory { UploadCheckInImagesUseCase() }
        // get() fills the one constructor parameter from whichever definition matches its type; a
        // missing definition fails only when this use case is first requested.
        factory { UploadMeasurementsUseCase(get()) }
        factory { DeleteMeasurementsUseCase(get()) }
        factory { UploadProfileUseCase() }
        factory { UnitSettingUseCase() }
        // The water use cases follow the same pattern, each taking one injected dependency.
        factory { AddWaterUseCase(get()) }
        factory { InitialWaterUpdateUseCase(get()) }
        factory { RemoveWaterUseCase(get()) }
        factory { UpdateDefaultVolumeUseCase(get()) }
        factory { UpdateWaterTotalUseCase(get()) }
    }

    /**
     * Registered with Koin's viewModel DSL, so a screen's by viewModel() gets an instance kept in
     * its owner's ViewModelStore rather than a new one on every access.
     */
    private val viewModelModule = module {
        // androidApplication() supplies the Application that Koin was started with, and fails if
        // none was given.
        viewModel { BaseViewModel(androidApplication()) }
        // The two get() calls are resolved by the parameter types of FoodDetailViewModel's
        // constructor.
        viewModel { FoodDetailViewModel(androidApplication(), get(), get()) }
        viewModel { MealPlanViewModel(androidApplication()) }
        viewModel { HomeActivityViewModel(androidApplication(), get(), get(), get()) }
        viewModel { PreferredDayViewModel() }
        // Each named definition object is passed as the whole definition and receives the scope
        // and any parameters that the injecting screen supplies.
        viewModel(definition = AboutTrainerViewModelFactory)
        viewModel(definition = AddCheckInViewModelFactory)
        viewModel(definition = AddMeasurementViewModelDefinition)
        viewModel(definition = BarcodeViewModelDefinition)
        viewModel(definition = BodyFatCalculatorViewModelDefinition)
        viewModel(definition = BookSessionViewModelDefinition)
        viewModel(definition = CalendarViewModelFactory)
        viewModel(definition = CameraViewModelDefinition)
        viewModel(definition = ChangePasswordViewModelDefinition)
        viewModel(definition = ChatPagedFragmentViewModelDefinition)
        viewModel(definition = CheckInComparisonViewModelFactory)
        viewModel(definition = CheckInDetailsViewModelDefinition)
        viewModel(definition = CheckInQuestionnaireViewModelDefinition)
        viewModel(definition = CheckInShareViewModelFactory)
        viewModel(definition = ComparisonDetailViewModelDefinition)
        viewModel(definition = ComparisonPhotoViewModelDefinition)
        viewModel(definition = ConnectedAppViewModelDefinition)
        viewModel(definition = CustomMealViewModelDefinition)
        viewModel(definition = EditCheckInViewModelFactory)
        viewModel(definition = EditProfileViewModelFactory)
        viewModel(definition = ExerciseDetailViewModelDefinition)
        viewModel(definition = ExerciseProgressionDetailViewModelDefinition)
        viewModel(definition = ExerciseProgressionListViewModelDefinition)
        viewModel(definition = ExerciseProgressionPagerViewModelDefinition)
        // This lambda forwards the scope and the caller's parameters to the definition, so
        // parameters given at injection reach it just as in the direct form.
        viewModel { ExploreFavoritePagerViewModelDefinition.invoke(this, it) }
        viewModel { ExploreFavoriteViewModelDefinition.invoke(this, it) }
        viewModel(definition = ExploreViewModelDefinition)
        viewModel(definition = FitBitViewModelDefinition)
        viewModel { FitbitResultViewModelDefinition.invoke(this, it) }
        viewModel(definition = GettingStartedViewModelDefinition)
        viewModel(definition = HomeExploreListViewModelDefinition)
        viewModel { HomeExplorePagerViewModelDefinition.invoke(this, it) }
        viewModel { HomeExploreSelectProgramViewModelDefinition.invoke(this, it) }
        viewModel(definition = HomeExploreViewModelDefinition)
        viewModel(definition = HomeFragmentViewModelDefinition)
        viewModel(definition = HomeProgressPagerViewModelDefinition)
        viewModel(definition = HomeProgressionViewModelDefinition)
        viewModel(definition = IntroViewModelDefinition)
        viewModel(definition = LiveCardioViewModelDefinition)
        viewModel(definition = LiveSessionActivityViewModelDefinition)
        viewModel(definition = LiveSessionHistoryViewModelDefinition)
        viewModel(definition = LiveSessionUpcomingViewModelDefinition)
        viewModel(definition = LiveWorkoutViewModelDefinition)
        viewModel(definition = MarkCompleteViewModelDefinition)
        viewModel { MealPlanDetailViewModelDefinition.invoke(this, it) }
        viewModel { MealScheduleDetailViewModelDefinition.invoke(this, it) }
        viewModel(definition = MeasurementProgressionDetailViewModelDefinition)
        viewModel(definition = MeasurementProgressionListViewModelDefinition)
        viewModel(definition = MeasurementViewModelFactory)
        viewModel { NutritionCategoryViewModelDefinition.invoke(this, it) }
        viewModel(definition = NutritionDayViewModelDefinition)
        viewModel(definition = NutritionOverviewViewModelDefinition)
        viewModel(definition = OnBoardingQuestionnaireViewModelDefinition)
        viewModel(definition = OnBoardingViewModelDefinition)
        viewModel(definition = OrderHistoryViewModelDefinition)
        viewModel(definition = PlanDetailViewModelDefinition)
        viewModel(definition = PlanPurchaseViewModelDefinition)
        viewModel(definition = ProfilQuestionnaireViewModelDefinition)
        viewModel(definition = ProfileQuestionnaireViewModelFactory)
        viewModel(definition = ProfileSettingsViewModelFactory)
        viewModel { ProgramScheduleDetailViewModelDefinition.invoke(this, it) }
        viewModel(definition = ProgressDialogViewModelDefinition)
        viewModel { RecipeSearchViewModelDefinition.invoke(this, it) }
        viewModel { ReminderViewModelDefinition.invoke(this, it) }
        viewModel(definition = RepWeightEditViewModelDefinition)
        viewModel(definition = SelectCheckInViewModelFactory)
        viewModel(definition = SessionAvailabilityViewModelDefinition)
        viewModel(definition = SocialShareViewModelDefinition)
        viewModel(definition = SplashActivityViewModelFactory)
        viewModel(definition = StatsDetailViewModelDefinition)
        viewModel(definition = StatsPagerViewModelDefinition)
        viewModel(definition = StatsViewModelDefinition)
        viewModel(definition = SubmitReviewViewModelDefinition)
        viewModel(definition = SupplementDetailsViewModelDefinition)
        viewModel(definition = TrainerProfileViewModelDefinition)
        viewModel(definition = UserProfileViewModelFactory)
        viewModel(definition = VideoCallViewModelDefinition)
        viewModel(definition = WalkThroughViewModelDefinition)
        viewModel(definition = WaterViewModelDefinition)
        viewModel(definition = WorkoutDetailViewModelDefinition)
        viewModel(definition = WorkoutListViewModelFactory)
        viewModel { WorkoutSearchViewModelDefinition.invoke(this, it) }
    }

    /**
     * Passed together to Koin at start; list order doesn't decide resolution, since every
     * definition is looked up by type when it is first requested.
     */
    val all: List<Module> = listOf(storageModule, apiModule, useCaseModule, viewModelModule)
}
