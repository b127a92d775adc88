/*
 * Returns the current Firebase user's uid; needs a signed-in user.
 */
package com.evsavo.root.ublock.Api;

import com.google.firebase.auth.FirebaseAuth;

public class getuid {
    public  String uid(){
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }
}
