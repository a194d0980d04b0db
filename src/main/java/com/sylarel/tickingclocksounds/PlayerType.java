/*
 * Lists the player kinds; live streaming is the only one defined.
 */
package com.sylarel.tickingclocksounds;

enum PlayerType {
    STREAM
}
