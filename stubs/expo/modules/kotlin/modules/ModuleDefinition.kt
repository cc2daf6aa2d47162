/*
 * Stand-in for Expo's module definition DSL (not served here): Name, AsyncFunction with up to two
 * arguments or in the Coroutine form, and RegisterActivityContracts. Each function checks how many
 * arguments it got, as Expo does, and takes them in order.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.activityresult.AppContextActivityResultCaller
import expo.modules.kotlin.functions.AsyncFunctionBuilder

class ModuleDefinitionData internal constructor(
  val name: String,
  val functions: Map<String, suspend (List<Any?>) -> Any?>,
  val activityContracts: (AppContextActivityResultCaller.() -> Unit)?,
)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder internal constructor(private val module: Module) {
  private var name = module.javaClass.simpleName
  private val functions = mutableMapOf<String, suspend (List<Any?>) -> Any?>()
  private var activityContracts: (AppContextActivityResultCaller.() -> Unit)? = null

  fun Name(name: String) {
    this.name = name
  }

  @JvmName("AsyncFunctionWithoutArgs")
  inline fun AsyncFunction(name: String, crossinline body: () -> Any?) =
    register(name, 0) { body() }

  /**
   * Arguments are only cast to the declared types, so a value of another type fails with a
   * ClassCastException, unlike Expo, which converts JavaScript values to the declared parameter
   * types before calling the body.
   */
  inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    register(name, 1) { body(it[0] as P0) }

  inline fun <reified R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    register(name, 2) { body(it[0] as P0, it[1] as P1) }

  fun AsyncFunction(name: String) = AsyncFunctionBuilder(this, name)

  fun RegisterActivityContracts(body: AppContextActivityResultCaller.() -> Unit) {
    activityContracts = body
  }

  @PublishedApi
  internal fun register(name: String, arguments: Int, body: suspend (List<Any?>) -> Any?) {
    functions[name] = { args ->
      require(args.size == arguments) { "Received ${args.size} arguments, but $arguments was expected" }
      body(args)
    }
  }

  internal fun build() = ModuleDefinitionData(name, functions, activityContracts)
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder(this).apply(block).build()
