/* Stand-in for the game's copy of the in-app billing sample's Inventory (the sample is not in the repository).
   The game reads nothing from it. */
package com.melvinor.billing;

public class Inventory {
}
