/*
 * An empty class with no members or behavior.
 */
package app.xapk.network

class ApiPlaceholder {
}
