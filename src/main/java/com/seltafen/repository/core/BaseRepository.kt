/*
 * Gives repositories a shared base whose subclasses get an AppPreference and a FitnessDB resolved
 * from Koin.
 */
package com.seltafen.repository.core

import com.seltafen.repository.components.Wrap
import com.seltafen.repository.db.FitnessDB
import com.seltafen.repository.prefs.AppPreference
import org.koin.core.KoinComponent
import org.koin.core.inject

abstract class BaseRepository<T : Wrap> : AppRepository<T>, KoinComponent {

    /**
     * Koin's inject() resolves on first access, so Koin must be started before either field is
     * read.
     */
    protected val preference: AppPreference by inject()
    protected val fitnessDB: FitnessDB by inject()
}
