/* Stand-in for Play Games services' PlayersClient (the real library is an AAR not served as a jar). */
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

public class PlayersClient {
    private final GoogleSignInAccount mAccount;

    PlayersClient(GoogleSignInAccount account) {
        mAccount = account;
    }

    public Task<Player> getCurrentPlayer() {
        Task<Player> task = new Task<>();
        task.setResult(new Player(mAccount.getId(), mAccount.getDisplayName()));
        return task;
    }
}
