/*
 * Adapts the upstream preference flow into a stream of MonitoringGlobals by handing collection to
 * monitoringGlobalsCollector, which receives the downstream collector.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Map emitting [MonitoringGlobals] built from the preferences. */
internal class MonitoringGlobalsFlow(private val upstream: Flow<Preferences>) : Flow<MonitoringGlobals> {
  override suspend fun collect(collector: FlowCollector<MonitoringGlobals>) {
    upstream.collect(monitoringGlobalsCollector(collector))
  }
}
