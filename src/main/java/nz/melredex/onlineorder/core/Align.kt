/*
 * Three horizontal alignments for printed text; Block.Text defaults to LEFT.
 */
package nz.melredex.onlineorder.core

enum class Align { LEFT, CENTER, RIGHT }
