/*
 * Holds the sign-in stage as Compose state. The stage is set directly by waiting and idle, or
 * mapped from sign-in events.
 */
package com.talsatix.desktop.session

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.desktop.auth.DesktopSignInEvent

class DesktopSignInUi {

  var stage by mutableStateOf<SignInStage>(SignInStage.Idle)
    private set

  fun waiting() {
    stage = SignInStage.Waiting
  }

  fun idle() {
    stage = SignInStage.Idle
  }

  /**
   * Finished and Cancelled both return to Idle, and BrowserFailed keeps the event's URL in the
   * stage.
   */
  fun onEvent(event: DesktopSignInEvent) {
    stage =
      when (event) {
        is DesktopSignInEvent.BrowserFailed -> SignInStage.BrowserFailed(event.url)

        is DesktopSignInEvent.Finished -> SignInStage.Idle

        DesktopSignInEvent.Cancelled -> SignInStage.Idle

        DesktopSignInEvent.Expired -> SignInStage.Expired

        DesktopSignInEvent.Interrupted -> SignInStage.Interrupted
      }
  }
}
