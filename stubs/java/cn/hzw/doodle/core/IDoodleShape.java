// Stand-in for Doodle (cn.hzw.doodle): the shape a stroke makes (free hand, line, ...).
package cn.hzw.doodle.core;

public interface IDoodleShape {
}
