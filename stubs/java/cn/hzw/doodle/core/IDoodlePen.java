// Stand-in for Doodle (cn.hzw.doodle): what a stroke is drawn with (brush, eraser, text, bitmap...).
package cn.hzw.doodle.core;

public interface IDoodlePen {
}
