package com.quadarix.tecrisi.net

/** Error de la API: [codigo] es el estado HTTP (0 sin conexión) y el mensaje se muestra tal cual. */
class ErrorApi(val codigo: Int, mensaje: String) : Exception(mensaje)
