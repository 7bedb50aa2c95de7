package com.prilefen.voiceroom.eventmanager

/**
 * Keys for EventManager; each value has its own listener list.
 */
enum class EventTypes {
    PROCESS_PAYMENT,   //  event to process in-app payment
    GO_BACK_TO_GAME,    //  event to go back to game
    SHARE_INVITE,       // event to share invite data
    JS_ERROR,           // event for JS error
    START_SERVICE,      // event to start the foreground service
    STOP_SERVICE,       // event to stop the foreground service
}
