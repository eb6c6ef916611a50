package io.fenteno.common

/**
 * Marks code left out of coverage reports (JaCoCo skips classes and methods carrying an
 * annotation whose name contains "Generated" and that is kept in the class file).
 */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION)
annotation class ExcludeGenerated
