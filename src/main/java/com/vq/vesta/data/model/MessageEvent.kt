package com.vq.vesta.data.model

/** Events that screens post to one another through the app's EventBus. */
sealed class MessageEvent {
    class DeviceAssociationAddActionCompletedEvent : MessageEvent()
    class LearnModeStarted : MessageEvent()
    class DSKAddedEvent : MessageEvent()
}
