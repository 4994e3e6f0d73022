/*
 * Stand-in for Android's media session service, which Robolectric does not run: its framework
 * MediaController drops transport controls and commands instead of passing them on to the
 * MediaSession, and reads no session flags. These test-side shadows, named in
 * robolectric.properties, hand each call and the flags to the session of the controller's token,
 * as the system service does on a device.
 */
package com.torrito.android

import android.content.Context
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.net.Uri
import android.os.Bundle
import android.os.Process
import android.os.ResultReceiver

import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaController
import org.robolectric.shadows.ShadowMediaSession
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Every framework MediaSession built while the shadow is active, keyed by its token, so a
 * controller's token finds its session; entries are never removed.
 */
private val sessions = HashMap<MediaSession.Token, MediaSession>()
/**
 * Flags recorded by setFlags; a token with no entry reads as 0.
 */
private val sessionFlags = HashMap<MediaSession.Token, Long>()

/**
 * Calls the session's private dispatch method of this name, passing the app's package, pid and uid
 * as the caller ahead of the other arguments. A token with no registered session drops the call
 * silently.
 */
private fun dispatch(token: MediaSession.Token, method: String, vararg args: ClassParameter<*>) {
    val session = sessions[token] ?: return
    val caller = MediaSessionManager.RemoteUserInfo(
        RuntimeEnvironment.getApplication().packageName, Process.myPid(), Process.myUid()
    )
    ReflectionHelpers.callInstanceMethod<Any>(
        session, method, ClassParameter.from(MediaSessionManager.RemoteUserInfo::class.java, caller), *args
    )
}

@Implements(MediaSession::class)
class ShadowHostedMediaSession : ShadowMediaSession() {
    @RealObject
    private lateinit var session: MediaSession

    @Implementation
    protected fun __constructor__(context: Context, tag: String, sessionInfo: Bundle?) {
        // The real constructor runs first, because the token only exists once it has.
        Shadow.invokeConstructor(
            MediaSession::class.java, session,
            ClassParameter.from(Context::class.java, context),
            ClassParameter.from(String::class.java, tag),
            ClassParameter.from(Bundle::class.java, sessionInfo)
        )
        sessions[session.sessionToken] = session
    }

    @Implementation
    protected fun setFlags(flags: Int) {
        // The flags are only recorded for getFlags; the framework setFlags is not run.
        sessionFlags[session.sessionToken] = flags.toLong()
    }
}

@Implements(MediaController::class)
class ShadowHostedMediaController : ShadowMediaController() {
    @RealObject
    private lateinit var controller: MediaController

    /**
     * Compat controllers read these flags before sending queue commands, so the session's recorded
     * flags must come back here.
     */
    @Implementation
    protected fun getFlags(): Long = sessionFlags[controller.sessionToken] ?: 0

    /**
     * Commands, which compat controllers use for requests such as queue edits, reach the session's
     * dispatchCommand with the caller prepended.
     */
    @Implementation
    protected fun sendCommand(command: String, args: Bundle?, cb: ResultReceiver?) = dispatch(
        controller.sessionToken, "dispatchCommand",
        ClassParameter.from(String::class.java, command),
        ClassParameter.from(Bundle::class.java, args),
        ClassParameter.from(ResultReceiver::class.java, cb)
    )
}

@Implements(MediaController.TransportControls::class)
class ShadowHostedTransportControls {
    @RealObject
    private lateinit var controls: MediaController.TransportControls

    /**
     * The controls are an inner class of MediaController, and this$0 holds the owning controller,
     * whose token selects the session.
     */
    private val token: MediaSession.Token
        get() = ReflectionHelpers.getField<MediaController>(controls, "this\$0").sessionToken

    /**
     * Each transport call below is forwarded to the session's dispatch method for the same action,
     * with its arguments in order.
     */
    @Implementation
    protected fun prepare() = dispatch(token, "dispatchPrepare")

    @Implementation
    protected fun play() = dispatch(token, "dispatchPlay")

    @Implementation
    protected fun pause() = dispatch(token, "dispatchPause")

    @Implementation
    protected fun stop() = dispatch(token, "dispatchStop")

    @Implementation
    protected fun playFromUri(uri: Uri, extras: Bundle?) = dispatch(
        token, "dispatchPlayFromUri",
        ClassParameter.from(Uri::class.java, uri),
        ClassParameter.from(Bundle::class.java, extras)
    )
}
