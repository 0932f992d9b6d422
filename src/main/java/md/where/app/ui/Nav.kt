/*
 * Gives screens push and pop callbacks for the activity's back stack.
 */
package md.where.app.ui

class Nav(val push: (Route) -> Unit, val pop: () -> Unit)
