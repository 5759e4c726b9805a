// Stand-in for Firebase Instance ID's InstanceIdResult: holds this install's messaging token.
package com.google.firebase.iid

class InstanceIdResult internal constructor(val token: String)
