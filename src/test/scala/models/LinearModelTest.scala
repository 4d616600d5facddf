/*
 * Checks LinearModel, built from coefficient-term pairs or parsed by fromString, by comparing its
 * exp terms, vars, printed form and evaluated numbers after construction, arithmetic, partial
 * evaluation and post-processing.
 */
package models

import org.junit.Assert._
import org.junit.Test

class LinearModelTest {
  /**
   * Shared model 2x + y, used by the arithmetic and evaluation tests.
   */
  val m = LinearModel(Seq((2.0, "x"), (1.0, "y")))

  @Test def buildsFromPairs(): Unit = {
    // The 1e-12 term is expected to vanish, which also takes z out of vars.
    val b = LinearModel(Seq((2.0, "x * y"), (1e-12, "z"), (3.0, "x")))
    assertEquals(Seq(Prod(2.0, Seq("x", "y")), Prod(3.0, Seq("x"))), b.exp)
    assertEquals(Set("x", "y"), b.vars)
  }

  @Test def parses(): Unit = {
    val Left(p) = LinearModel.fromString("2*3*x + + y")
    // 2*3 folds into 6.0, and the empty term between the two plus signs yields a constant Prod of
    // 0.0.
    assertEquals(Seq(Prod(6.0, Seq("x")), Prod(0.0, Nil), Prod(1.0, Seq("y"))), p.exp)
    assertEquals(Set("x", "y"), p.vars)
    assertEquals(Right(5.0), LinearModel.fromString("2 + 3"))
  }

  @Test def arithmetic(): Unit = {
    assertEquals("-2.0 * x + -1.0 * y", (-m).toString)
    assertEquals("3.0 * x + 1.5 * y", (m * 3 / 2).toString)
    assertEquals("2.0 * z*x + 1.0 * z*y", (m * "z").toString)
    assertEquals(Set("x", "y", "z"), (m * "z").vars)
    assertEquals("1.0 + 2.0 * x + 1.0 * y", (m + 1).toString)
    assertEquals("-1.0 + 2.0 * x + 1.0 * y", (m - 1).toString)
    assertEquals(6.0, (LinearModel.fromString("x + 1 + 2").left.get + 3).eval("x" -> 0.0), 0)
    val n = LinearModel(Seq((1.0, "x"), (5.0, "w")))
    // Terms with the same name merge, so x becomes 2 + 1 = 3.
    assertEquals(Set(Prod(3.0, Seq("x")), Prod(1.0, Seq("y")), Prod(5.0, Seq("w"))), (m + n).exp.toSet)
    assertEquals(Set(Prod(1.0, Seq("x")), Prod(1.0, Seq("y")), Prod(-5.0, Seq("w"))), (m - n).exp.toSet)
    assertEquals("0", (m - m).toString)
    // Unlike m - n, the expected result has x at 2 - 1 but no w term.
    assertEquals(Set(Prod(1.0, Seq("x")), Prod(1.0, Seq("y"))), (m <-> n).exp.toSet)
  }

  @Test def evaluates(): Unit = {
    assertEquals(7.0, m.eval("x" -> 2.0, "y" -> 3.0), 0)
    assertEquals(7.0, m.exactEval("x" -> 2.0, "y" -> 3.0), 0)
    assertThrows(classOf[NoSuchElementException], () => m.eval("x" -> 2.0))
  }

  @Test def partiallyEvaluates(): Unit = {
    val p = LinearModel(Seq((2.0, "x*y"), (3.0, "y"), (1.0, "z"))).partial("x" -> 1.0)
    // With x = 1, 2*x*y becomes 2y and merges with 3y into 5y.
    assertEquals(Set(Prod(5.0, Seq("y")), Prod(1.0, Seq("z"))), p.exp.toSet)
    assertEquals(Set("y", "z"), p.vars)
  }

  @Test def postProcesses(): Unit = {
    val f = LinearModel(Seq((2.6, "x"), (-1.0, "y"), (0.4, "z")))
    assertEquals(Seq(Prod(2.6, Seq("x")), Prod(0.4, Seq("z"))), f.fractional.exp)
    assertEquals(Set("x", "z"), f.fractional.vars)
    // cleanup is expected to leave only x, with 2.6 rounded to 3.0.
    assertEquals(Seq(Prod(3.0, Seq("x"))), f.cleanup.exp)
    assertEquals(Set("x"), f.cleanup.vars)
  }

  @Test def prints(): Unit = {
    assertEquals("2.0 * x*y + 3.0 * x + 1.0", LinearModel.fromString("2*x*y + 3*x + 1").left.get.toString)
    assertEquals("0", LinearModel(Nil, Set()).toString)
  }

  @Test def addingKeepsRepeatedTerms(): Unit = {
    val Left(d) = LinearModel.fromString("x + x")
    // Both results give 2.0 at x = 1, so the repeated x term must survive each operation.
    assertEquals(2.0, (d + LinearModel(Nil, Set())).eval("x" -> 1.0), 0)
    assertEquals(2.0, (d <-> LinearModel(Nil, Set())).eval("x" -> 1.0), 0)
  }
}
