// Stand-in for Minecraft's RandomSource: a random number source backed by java.util.Random.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    int m_188503_(int bound); // nextInt

    double m_188500_(); // nextDouble

    static RandomSource m_216327_() { // create
        Random random = new Random();
        return new RandomSource() {
            public int m_188503_(int bound) { return random.nextInt(bound); }
            public double m_188500_() { return random.nextDouble(); }
        };
    }
}
