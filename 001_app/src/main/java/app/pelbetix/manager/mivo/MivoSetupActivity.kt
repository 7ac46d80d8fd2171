/*
 * Reuses MainActivity unchanged as a separately declared activity class.
 */
package app.pelbetix.manager.mivo

import app.pelbetix.manager.MainActivity

class MivoSetupActivity : MainActivity()
