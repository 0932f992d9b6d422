/*
 * Removes the contact, syncs, then pops; a failed call stops the later steps.
 */
package md.where.app.ui

import md.where.app.Engine

fun removeContact(account: String, nav: Nav): suspend () -> Unit =
    { Engine.api.removeContact(account); Engine.sync(); nav.pop() }
