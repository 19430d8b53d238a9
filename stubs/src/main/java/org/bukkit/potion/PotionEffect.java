// Stand-in for the Paper API: only the members worldsinv calls.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.NamespacedKey;
import org.bukkit.configuration.serialization.ConfigurationSerializable;

public class PotionEffect implements ConfigurationSerializable {
    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;

    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this.type = Objects.requireNonNull(type, "type");
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public PotionEffectType getType() { return type; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }

    public PotionEffect withDuration(int duration) {
        return new PotionEffect(type, duration, amplifier);
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        // Only effect, duration and amplifier are written and read back. Bukkit's effect also
        // stores the ambient, particles and icon flags.
        map.put("effect", type.getKey().asString());
        map.put("duration", duration);
        map.put("amplifier", amplifier);
        return map;
    }

    public static PotionEffect deserialize(Map<String, Object> map) {
        PotionEffectType type = PotionEffectType.getByKey(NamespacedKey.fromString((String) map.get("effect")));
        return new PotionEffect(type, ((Number) map.get("duration")).intValue(), ((Number) map.get("amplifier")).intValue());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PotionEffect effect && effect.type == type && effect.duration == duration
                && effect.amplifier == amplifier;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, duration, amplifier);
    }

    @Override
    public String toString() {
        return type.getKey().getKey() + ":" + duration + "t*" + amplifier;
    }
}
