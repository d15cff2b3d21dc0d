package com.galvotor.wife2;

/**
 * The activity that Android starts: the game's activity, built on Cocos2dxMyActivity.
 */
public class AppActivity extends Cocos2dxMyActivity {
}
