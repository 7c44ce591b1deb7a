// Stand-in for Minecraft's FoodData: a player's food level.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;

    public int m_38702_() { return foodLevel; } // getFoodLevel

    /**
     * Clamped here; Minecraft stores the value unclamped.
     */
    public void m_38705_(int foodLevel) { this.foodLevel = Math.max(0, Math.min(20, foodLevel)); } // setFoodLevel
}
