package com.sellarix.paltoscan.features.history

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

/**
 * Adaptador para que podamos usar una lambda (función) directamente como nuestro Observer.
 * Implementa las interfaces necesarias para la delegación y comparación.
 *
 * @param T El tipo de datos que el observer escuchará.
 * @param function La función lambda que se ejecutará cuando cambie el dato. Recibe un T?
 */
internal class LifecycleObserverAdapter<T>(
    private val function: (T?) -> Unit
) : Observer<T?>, FunctionAdapter {
    /**
     * Este método es llamado por LiveData cuando el dato cambia.
     * Simplemente pasamos el nuevo valor a nuestra función lambda.
     */
    override fun onChanged(value: T?) {
        function(value)
    }

    /**
     * Proporciona la función delegada para implementar FunctionAdapter.
     * Nuestra "función original" es la lambda que recibimos.
     *
     * @return La lambda que maneja el cambio.
     */
    override fun getFunctionDelegate(): Function<*> = function

    /**
     * Implementación de equals necesaria para FunctionAdapter.
     * Compara si este adaptador es idéntico a otro objeto,
     * haciendo un equals directo sobre sus funciones delegadas.
     */
    override fun equals(other: Any?): Boolean {
        // Two adapters that wrap the same lambda instance compare equal, so a new adapter around
        // an already registered lambda matches the registered one.
        return (other is Observer<*> &&
                other is FunctionAdapter &&
                getFunctionDelegate() == other.getFunctionDelegate())
    }

    /**
     * Implementación de hashCode necesaria para FunctionAdapter.
     * Genera un hashCode basado en la función delegada.
     */
    override fun hashCode(): Int {
        // The hash comes from the delegate, which keeps it consistent with equals.
        return getFunctionDelegate().hashCode()
    }
}
