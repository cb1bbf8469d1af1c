// Stand-in for the Firebase KTX entry point that the remote-config extensions hang on.
package com.google.firebase.ktx

object Firebase
