package com.galvotor.wife2;

/**
 * The activity that Android starts: the game's activity with all of Cocos2dxMyActivity's jobs.
 */
public class AppActivity extends Cocos2dxMyActivity {
}
