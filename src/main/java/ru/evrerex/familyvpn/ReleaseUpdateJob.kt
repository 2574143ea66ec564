/*
 * Runs the application's release-update check as a scheduled job, ending the job from the check's
 * callback and stopping background update work when the system stops the job.
 */
package ru.evrerex.familyvpn

import android.app.job.JobParameters
import android.app.job.JobService

class ReleaseUpdateJob : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        val app = application as FamilyApplication
        app.updates.check(false) { jobFinished(params, false) }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        (application as FamilyApplication).updates.stopBackground()
        return true
    }
}
