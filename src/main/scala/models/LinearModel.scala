/*
 * Represents polynomial-style expressions as sums of Prod terms, each a coefficient times an
 * ordered list of variable names, plus the set of names the model mentions. Every operator returns
 * a new model rather than changing one. Adding two models merges terms with identical variable
 * lists and drops near-zero coefficients; eval, partial, fractional and cleanup evaluate,
 * substitute or filter terms. The companion object builds models from coefficient/term pairs or
 * parses a "+"-separated string, returning a plain Double when no variable appears.
 */
package models

case class Prod(a: Double, xs: Seq[String]) {
  def unary_-() = Prod(-a, xs)

  /**
   * Prepends b, so multiplying by "x" then "y" gives the list y, x; since models are keyed by this
   * exact order, the result will not merge with a term listed as x, y.
   */
  def *(b: String) = Prod(a, b +: xs)

  def *(b: Double) = Prod(a * b, xs)

  def /(b: Double) = Prod(a / b, xs)

  def eval(vals: Map[String, Double]) = {
    // A variable missing from vals makes the map lookup throw; a term with no variables has an
    // empty product of 1.0 and returns a alone.
    a * xs.map(vals).product
  }

  def exactEval(vals: Map[String, Double]) = {
    a * xs.map(vals).product
  }

  def partial(vals: Map[String, Double]) = {
    // Substitutes only the known variables; for example, Prod(2, [x, y]) with x = 3 becomes
    // Prod(6, [y]).
    val (res, un) = xs.partition(vals.contains)
    Prod(a * res.map(vals).product, un)
  }

  override def toString() =
    if (xs.nonEmpty)
      s"$a * ${xs.mkString("*")}"
    else
      s"$a"

}

case class LinearModel(exp: Seq[Prod], vars: Set[String]) {

  def unary_-() = LinearModel(exp.map(-_), vars)

  /**
   * b is added to vars even when exp is empty.
   */
  def *(b: String) = LinearModel(exp.map(_ * b), vars + b)

  def *(b: Double) = LinearModel(exp.map(_ * b), vars)

  def /(b: Double) = LinearModel(exp.map(_ / b), vars)

  def +(b: Double) = {
    val (sing, rest) = exp.partition(_.xs.isEmpty)
    // Folds b and every constant term into one constant term.
    val c = Prod(sing.map(_.a).sum + b, Nil)
    LinearModel(c +: rest, vars)
  }

  def -(b: Double) = this + -b

  def +(that: LinearModel): LinearModel = {
    // Terms are keyed by their variable list in order, so "a*b" and "b*a" never merge; the coefficients
    // of a list repeated within one model are summed.
    val invertA = exp.groupBy(_.xs).mapValues(_.map(_.a).sum)
    val invertB = that.exp.groupBy(_.xs).mapValues(_.map(_.a).sum)

    val keysA = invertA.keySet
    val keysB = invertB.keySet

    val entries =
      keysA.intersect(keysB).map(k => k -> (invertA(k) + invertB(k))) ++
      keysA.diff(keysB).map(k => k -> invertA(k)) ++
      keysB.diff(keysA).map(k => k -> invertB(k))

    // The 1e-10 cutoff removes cancelled terms, so 2*x plus -2*x gives an empty model, which
    // prints as "0".
    LinearModel(entries.toSeq.collect { case (xs, a) if Math.abs(a) > 1e-10 => Prod(a, xs) }, vars ++ that.vars)
  }

  def -(that: LinearModel): LinearModel = this + (-that)

  // Subtracts the matching terms of that; terms only present in that are ignored
  def <->(that: LinearModel): LinearModel = {
    val invertA = exp.groupBy(_.xs).mapValues(_.map(_.a).sum)
    val invertB = that.exp.groupBy(_.xs).mapValues(_.map(_.a).sum)

    val keysA = invertA.keySet
    val keysB = invertB.keySet

    val entries = keysA.intersect(keysB).map(k => k -> (invertA(k) - invertB(k))) ++
      keysA.diff(keysB).map(k => k -> invertA(k))

    // Only this model's vars are kept, even when a term of that was shared.
    LinearModel(entries.toSeq.collect { case (xs, a) if Math.abs(a) > 1e-10 => Prod(a, xs) }, vars)
  }

  private def eval(vals: Map[String, Double]) =
    exp.map(_.eval(vals)).sum

  private def exactEval(vals: Map[String, Double]) =
    exp.map(_.exactEval(vals)).sum

  def eval(vals: (String, Double)*): Double = eval(vals.toMap)

  def exactEval(vals: (String, Double)*): Double = exactEval(vals.toMap)

  def partial(vals: (String, Double)*): LinearModel = {
    val vs = vals.toMap
    // Terms left with the same variable list after substitution are summed; unlike +, a zero sum
    // is kept.
    val prods = exp.map(_.partial(vs)).groupBy(_.xs).mapValues(xs => xs.reduce((x, y) => Prod(x.a + y.a, x.xs))).values.toSeq
    // vars is rebuilt from the remaining terms, so substituted names disappear.
    val newVars = prods.flatMap(_.xs).toSet

    LinearModel(prods, newVars)
  }

  def fractional = {
    val prods = exp.filter(_.a > 0)
    val newVars = prods.flatMap(_.xs).toSet

    LinearModel(prods, newVars)
  }

  def cleanup = {
    val prods = exp.collect {
      // Negative terms are dropped and the rest rounded; 0.4 rounds to 0 and is filtered out,
      // while 2.6 becomes 3.
      case Prod(a, xs) if a >= 0 =>
        Prod(Math.round(a), xs)
    }.filter(_.a > 0)
    val newVars = prods.flatMap(_.xs).toSet

    LinearModel(prods, newVars)
  }

  override def toString() =
    if (exp.isEmpty)
      "0"
    else
      exp.mkString(" + ")

}

object LinearModel {

  def apply(exps: Seq[(Double, String)]): LinearModel = {
    val vars = collection.mutable.HashSet[String]()

    val prods = exps.collect {
      // Near-zero coefficients are skipped before their names are recorded, so those names never
      // reach vars.
      case (a, xs) if Math.abs(a) > 1e-10 =>
        val vs = xs.split('*').map(_.trim)
        vars ++= vs
        Prod(a, vs)
    }

    LinearModel(prods, vars.toSet)
  }

  def fromString(x: String): Either[LinearModel, Double] = {
    val vars = collection.mutable.HashSet[String]()

    val prods = x.split('+').map(_.trim).map {
      case lin if lin.isEmpty =>
        Prod(0.0, Nil)
      case lin =>
        val parts = lin.split('*').map(_.trim)
        // Numeric tokens multiply into the coefficient: "2*x*3" gives Prod(6, [x]), while a term
        // with no number gets the empty product 1.0.
        val (doubles, vs) = parts.partition(s => util.Try(s.toDouble).isSuccess)
        val a = doubles.map(_.toDouble).product
        vars ++= vs
        Prod(a, vs)
    }

    // A string such as "1+2" has no variables and yields Right(3.0).
    if (vars.nonEmpty)
      Left(LinearModel(prods, vars.toSet))
    else
      Right(prods.map(_.a).sum)
  }

}
