// Stand-in for the unserved firebase-ktx library: the Firebase receiver object for extensions such as Firebase.auth.
package com.google.firebase.ktx

object Firebase
