/*
 * Stand-in for Expo's Coroutine form of AsyncFunction (not served here): the body is a suspend
 * function of one argument.
 */
package expo.modules.kotlin.functions

import expo.modules.kotlin.modules.ModuleDefinitionBuilder

class AsyncFunctionBuilder internal constructor(
  internal val definition: ModuleDefinitionBuilder,
  internal val name: String,
)

@Suppress("FunctionName", "UNCHECKED_CAST")
infix fun <R, P0> AsyncFunctionBuilder.Coroutine(body: suspend (P0) -> R) =
  definition.register(name, 1) { body(it[0] as P0) }
