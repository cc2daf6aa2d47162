/*
 * Stand-in for Expo's ExpoModulesPackage and the module list that Expo's autolinking generates
 * (not served here): it creates every module that an expo-module.config.json on the class path
 * names under android.modules, as autolinking does from each module's config.
 */
package expo.modules

import com.facebook.react.ReactPackage
import expo.modules.kotlin.modules.Module
import org.json.JSONObject

class ExpoModulesPackage : ReactPackage {
  fun createModules(): List<Module> =
    javaClass.classLoader!!.getResources("expo-module.config.json").toList().flatMap { config ->
      val modules = JSONObject(config.readText()).getJSONObject("android").getJSONArray("modules")
      (0 until modules.length()).map {
        Class.forName(modules.getString(it)).getDeclaredConstructor().newInstance() as Module
      }
    }
}
