/*
 * IOException raised when an authenticated control request gets HTTP 401.
 */
package it.telnelix.tunnel.network

import java.io.IOException

class EnrollmentRevoked : IOException("Accesso rimosso dal pannello. Associa nuovamente il telefono.")
