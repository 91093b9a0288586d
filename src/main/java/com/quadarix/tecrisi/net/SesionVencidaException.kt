package com.quadarix.tecrisi.net

import java.io.IOException

/** La sesión con la que se abrió la app ya no es válida: hay que volver a entrar. */
class SesionVencidaException : IOException("La sesión venció: vuelve a entrar")
