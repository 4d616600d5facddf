/*
 * Parses the first argument as a model and the rest as name=value bindings, then prints a constant
 * or the model's evaluations.
 */
import models.LinearModel

object Example {
  def main(args: Array[String]): Unit = {
    val vals = args.tail.map(_.split('=')).map(kv => kv(0).trim -> kv(1).toDouble)
    LinearModel.fromString(args.head) match {
      case Right(c) => println(c)
      case Left(m) =>
        println(m)
        println(m.partial(vals: _*))
        if (m.vars.subsetOf(vals.map(_._1).toSet)) println(m.eval(vals: _*))
    }
  }
}
