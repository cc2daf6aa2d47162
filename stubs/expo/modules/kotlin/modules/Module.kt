/*
 * Stand-in for Expo's Module (not served here): a native module gives its definition and reaches
 * the AppContext that created it.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext
    internal set

  abstract fun definition(): ModuleDefinitionData
}
