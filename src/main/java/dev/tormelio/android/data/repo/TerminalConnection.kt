package dev.tormelio.android.data.repo

import dev.tormelio.android.data.ws.AttachResult
import dev.tormelio.android.data.ws.TormelioSocket

/** A live terminal data connection; [close] releases it. */
class TerminalConnection(val socket: TormelioSocket, val attachment: AttachResult.Attached) :
    AutoCloseable {
    /**
     * Only the socket is closed; the attachment is left untouched.
     */
    override fun close() {
        socket.close()
    }
}
