;; Prints each event of the JSON text on standard input on a line of its own, then writes the
;; events of an object holding a nested array as JSON text on standard output.
(define next-event (srfi._180:json-generator (current-input-port)))
(let loop ((event (next-event)))
  (unless (eof-object? event)
    (write event)
    (newline)
    (loop (next-event))))

(define accumulate (srfi._180:json-accumulator (current-output-port)))
(for-each accumulate
          '(object-start name "example" sizes array-start 1 2.5 #t null array-end object-end))
(newline)
