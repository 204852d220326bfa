package app.privavik.core.parser

/** Thrown by parsers when a response cannot be interpreted. */
class ParseException(message: String) : Exception(message)
